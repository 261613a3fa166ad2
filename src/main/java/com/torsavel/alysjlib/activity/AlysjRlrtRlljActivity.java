/*
 * Applies a chosen filter label and strength to an image through RlrtHelper.rllj and lets the user
 * save the result. start passes the source path and an optional save directory. onCreate sets up a
 * horizontal selector of six labelled icons, a strength seek bar and the preview. The commit
 * button calls onCommit, which resolves and creates the save directory, calls the helper, and on
 * success keeps the returned address in url and shows it in the preview. The save button calls
 * onSave, which downloads url through Glide on an I/O thread, copies it into the save directory
 * and asks the media scanner to index the copy.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.torsavel.alysjlib.AlysjFileUtil;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback2;
import com.torsavel.alysjlib.data.RlrtHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlysjRlrtRlljActivity extends AlysjBaseActivity {

    private ImageView ivResult;

    private RecyclerView rv_type;

    private SeekBar sb_strength;

    private TextView tv_strength;

    private String saveDirPath, url;

    /**
     * dirPath may be null or empty; onCommit then falls back to the public Pictures directory.
     */
    public static void start(Context context, String path, String dirPath) {
        Intent intent = new Intent(context, AlysjRlrtRlljActivity.class);
        intent.putExtra("image_path", path);
        intent.putExtra("save_dir_path", dirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_rlrtrllj);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave());
        // The seek bar progress is scaled by 0.01, so a progress of 75 is sent as 0.75. The filter
        // is the label of the selected row, or null if nothing valid is selected.
        findViewById(R.id.tv_commit).setOnClickListener(v -> onCommit(adapter.getCurrent(), sb_strength.getProgress() * 0.01f));
        ivResult = findViewById(R.id.iv_result);
        rv_type = findViewById(R.id.rv_type);
        tv_strength = findViewById(R.id.tv_strength);
        sb_strength = findViewById(R.id.sb_strength);
        // Only updates the label; the value actually sent is read from the bar when the commit
        // button is pressed.
        sb_strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_strength.setText("强度" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        adapter = new MyAdapter(this);
        rv_type.setAdapter(adapter);
        rv_type.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The labels are paired by index with the icons in imgList. onBindViewHolder reads
        // imgList.get(position) for every label row, so imgList must have at least as many entries
        // as this list.
        List<String> list = new ArrayList<>();
        list.add("默认");
        list.add("向日葵");
        list.add("桔梗");
        list.add("垦丁");
        list.add("大理");
        list.add("丽江");
        List<Img> imgList = new ArrayList<>();
        imgList.add(new Img(R.mipmap.btn_lvjing_default_nor));
        imgList.add(new Img(R.mipmap.btn_lvjing_1));
        imgList.add(new Img(R.mipmap.btn_lvjing_2));
        imgList.add(new Img(R.mipmap.btn_lvjing_3));
        imgList.add(new Img(R.mipmap.btn_lvjing_4));
        imgList.add(new Img(R.mipmap.btn_lvjing_5));
        // setImg runs before setData, and each call resets the selection to position 0, so the
        // first label is selected when the screen opens.
        adapter.setImg(imgList);
        adapter.setData(list);
        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");
        // Without a path the preview stays empty, and onCommit later returns at once.
        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(imagePath).into(ivResult);
        }
    }


    private String imagePath;

    private MyAdapter adapter;

    /**
     * resourceType is the selected label text and may be null when getCurrent finds no valid
     * selection.
     */
    private void onCommit(String resourceType, float strength) {

        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        // The save directory is resolved here, before the request, because onSave writes into
        // saveDirPath and only has a url after this request has succeeded.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        File file = new File(saveDirPath);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        RlrtHelper.rllj(this, new File(imagePath), resourceType, strength, new AlysjCallback2() {

            @Override
            public void onStart() {
                showLoading();
            }

            // Replaces any earlier result, so a later save always uses the most recent url.
            @Override
            public void onSucceed(String data) {
                cancelLoading();
                url = data;
                Glide.with(AlysjRlrtRlljActivity.this).load(data).into(ivResult);
            }

            @Override
            public void onFailed(String e) {
                cancelLoading();
                showMessage(e);
            }
        });

    }

    /**
     * Returns at once until a commit has succeeded, since url is only set in that success
     * callback. The work runs on Schedulers.io because Glide's downloadOnly(...).get() blocks
     * until the download finishes. Results come back on the main thread so the loading state and
     * message can touch the UI.
     */
    protected void onSave() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Observable.just(1).map(new Function<Integer, String>() {
            @Override
            public String apply(Integer integer) throws Exception {
                // The query string is dropped and the extension is taken from the last dot. For
                // example, "…/x.jpg?a=1" gives ".jpg", and the file is saved as "<millis>.jpg". A
                // file name without a dot (dots in the host or a folder do not count) gives no
                // extension.
                String[] split = url.split("\\?");
                String name = split[0].substring(split[0].lastIndexOf("/") + 1);
                String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                // The current time in milliseconds forms the name, so repeated saves create
                // separate files unless two land in the same millisecond.
                File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                File cacheFile = Glide.with(AlysjRlrtRlljActivity.this).load(url)
                        .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                // Copies from Glide's cache file into the save directory. The broadcast then asks
                // the media scanner to index the new file so that other apps can list it.
                AlysjFileUtil.copy(cacheFile, file);
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                return file.getAbsolutePath();
            }
        }).subscribeOn(Schedulers.io()
        ).observeOn(AndroidSchedulers.mainThread()
        ).subscribe(new Observer<String>() {
            // Runs on the subscribing thread, which is the main thread of the button click, before
            // the background work starts.
            @Override
            public void onSubscribe(Disposable d) {
                showLoading();
            }

            @Override
            public void onNext(String value) {
                cancelLoading();
                showMessage("保存成功 " + value);
            }

            // Any exception from the download or the copy ends here; the loading state is cleared
            // and the exception message is shown.
            @Override
            public void onError(Throwable e) {
                cancelLoading();
                showMessage(e.getMessage());
            }

            @Override
            public void onComplete() {

            }
        });
    }

    public static class Item {

        public String name;

        public int type;

        public Item(String name, int type) {
            this.name = name;
            this.type = type;
        }

    }

    /**
     * index is the selected position, shared by getCurrent, onBindViewHolder and the click
     * listener; both setters reset it to 0.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;

        private List<String> list;

        private List<Img> imgList;

        private int index;

        public MyAdapter(Context context) {
            list = new ArrayList<>();
            imgList = new ArrayList<>();
            this.context = context;
        }

        public void setData(List<String> data) {
            index = 0;
            list.clear();
            list.addAll(data);
            notifyDataSetChanged();
        }

        public void setImg(List<Img> data) {
            index = 0;
            imgList.clear();
            imgList.addAll(data);
            notifyDataSetChanged();
        }

        /**
         * Returns the selected label, or null when index is past the end. For example, after
         * setData with an empty list, index 0 is greater than size - 1 = -1, so the result is
         * null.
         */
        public String getCurrent() {
            if (index <= list.size() - 1) {
                return list.get(index);
            } else {
                return null;
            }
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.alysj_item_rlrtrlmx, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Each row stores its position as a tag on layout_item and shares one click listener. The
         * selected row's name is drawn in the theme colour and every other row in gray.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            String item = list.get(position);
            Img img = imgList.get(position);
            Glide.with(context).load(img.img).into(holder.ivImage);
            holder.tvName.setText(item);
            holder.layoutItem.setTag(position);
            holder.layoutItem.setOnClickListener(onClickListener);
            if (index == position) {
                holder.tvName.setTextColor(context.getResources().getColor(R.color.alysjTheme));
            } else {
                holder.tvName.setTextColor(Color.GRAY);
            }
        }

        /**
         * Ignores views without an Integer tag or with a different id. A valid click moves the
         * selection and redraws every row, which clears the old highlight.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int pos = (int) tag;
                    if (v.getId() == R.id.layout_item) {
                        index = pos;
                        notifyDataSetChanged();
                    }
                }
            }
        };

        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layoutItem;

            ImageView ivImage;

            TextView tvName;

            ViewHolder(View view) {
                super(view);
                layoutItem = view.findViewById(R.id.layout_item);
                tvName = view.findViewById(R.id.tv_name);
                ivImage = view.findViewById(R.id.image);
            }
        }
    }

    /**
     * Holds a drawable resource id that onBindViewHolder loads into the row icon through Glide.
     */
    public static class Img {

        public int img;

        public Img(int img) {
            this.img = img;
        }

    }
}
