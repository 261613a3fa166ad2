/*
 * Shows an image given by path and lists the records that RlrtHelper.rljcdw returns for it, one
 * row per record. start passes the path as the "image_path" extra, and onCreate wires the views
 * and adapter, reads that extra and calls startRequest. startRequest loads the preview with Glide,
 * then calls the helper. Its callback shows a loading state on start. On success it turns each
 * record into an Item holding a multi-line text of its fields and hands the list to MyAdapter; on
 * failure it shows the error text.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.RlrtHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlysjRlrtRljcdwActivity extends AlysjBaseActivity {

    private static final String TAG = AlysjRlrtRljcdwActivity.class.getSimpleName();

    private ImageView ivResult;

    private RecyclerView rv;

    /**
     * Launches the screen for an image file path; the extra key must match the one read in
     * onCreate.
     */
    public static void start(Context context, String path){
        Intent intent = new Intent(context, AlysjRlrtRljcdwActivity.class);
        intent.putExtra("image_path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_rlrtrljcdw);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        ivResult = findViewById(R.id.iv_result);
        rv = findViewById(R.id.rv);
        // The adapter must exist before startRequest runs, because the success callback writes its
        // rows into it.
        adapter = new MyAdapter(this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));
        imagePath = getIntent().getStringExtra("image_path");
        startRequest();
    }

    private String imagePath;

    private MyAdapter adapter;

    /**
     * Does nothing when the path is null or empty, so no request is made and no loading indicator
     * appears. Otherwise the preview is loaded from the local path while the helper works on the
     * same file.
     */
    private void startRequest() {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        Glide.with(this).load(imagePath).into(ivResult);
        RlrtHelper.rljcdw(this, new File(imagePath), new RlrtHelper.RljcdwCallback() {

            @Override
            public void onStart() {
                showLoading();
            }

            // Builds one Item per record in list order. The name is a fixed label plus the 1-based
            // index, so the third record gets the label followed by "3". The value has one "key =
            // value" line per field, with no newline after the last one. An empty list clears the
            // adapter and shows no rows.
            @Override
            public void onSucceed(List<RlrtHelper.Rljcdw> data) {
                cancelLoading();
                List<Item> list = new ArrayList<>();
                for (int i = 0; i < data.size(); i++) {
                    RlrtHelper.Rljcdw subData = data.get(i);
                    Item item = new Item();
                    item.name = "人脸" + (i + 1);
                    item.value = "left = " + subData.left + "\n";
                    item.value += "top = " + subData.top + "\n";
                    item.value += "width = " + subData.width + "\n";
                    item.value += "height = " + subData.height + "\n";
                    item.value += "人脸左右角度 = " + subData.yaw + "\n";
                    item.value += "人脸上下角度 = " + subData.pitch + "\n";
                    item.value += "人脸平面旋转角度 = " + subData.roll + "\n";
                    item.value += "左瞳孔x坐标 = " + subData.leftIrisX + "\n";
                    item.value += "左瞳孔y坐标 = " + subData.leftIrisY + "\n";
                    item.value += "左瞳孔x半径 = " + subData.leftIrisR + "\n";
                    item.value += "右瞳孔x坐标 = " + subData.rightIrisX + "\n";
                    item.value += "右瞳孔y坐标 = " + subData.rightIrisY + "\n";
                    item.value += "右瞳孔x半径 = " + subData.rightIrisR;
                    list.add(item);
                }
                adapter.setData(list);
            }

            @Override
            public void onFailed(String e) {
                cancelLoading();
                showMessage(e);
            }
        });
    }

    /**
     * Row model read by onBindViewHolder: name goes into tv_name and value into tv_value.
     */
    public static class Item {

        public String name,value;

    }

    /**
     * Keeps its own list, so later changes to the list passed to setData do not alter the rows
     * shown.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        private List<Item> list;

        public MyAdapter(Context context) {
            list = new ArrayList<>();
            this.context = context;
        }

        /**
         * Replaces all rows and redraws the whole list; earlier rows are discarded.
         */
        public void setData(List<Item> data) {
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.alysj_item_rlrtrljcdw, parent, false);
            return new ViewHolder(view);
        }

        /**
         * The cast holds because onCreateViewHolder only ever returns this ViewHolder type.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            Item item = list.get(position);
            holder.tvName.setText(item.name);
            holder.tvValue.setText(item.value);
        }

        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvName,tvValue;

            ViewHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tv_name);
                tvValue = view.findViewById(R.id.tv_value);
            }
        }
    }

}
