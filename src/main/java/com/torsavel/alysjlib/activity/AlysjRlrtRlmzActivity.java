/*
 * Lets the user apply one of six makeup styles to an image at a chosen strength, show the returned
 * result and save it. onCreate fills a horizontal style list and shows the image given in the
 * launch extras. The commit button sends that image, the selected style's type and the seek bar
 * strength to RlrtHelper.rlmz. A successful call stores the returned URL in url, and that URL is
 * the only input onSave uses. onSave downloads the URL on an IO thread, copies the file into
 * saveDirPath and asks the media scanner to index it.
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

import androidx.annotation.NonNull;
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

/**
 * 人脸美妆
 */
public class AlysjRlrtRlmzActivity extends AlysjBaseActivity {

    private RecyclerView rv_type;

    private MyAdapter adapter;

    /**
     * tv_strength shows the seek bar value as a label and is written only from the seek bar
     * listener.
     */
    private TextView tv_strength;
    private SeekBar sb_strength;

    /**
     * Shows the original image after onCreate, then each makeup result as it arrives.
     */
    private ImageView ivResult;

    /**
     * 美妆请求成功后的链接
     */
    private String url;

    /**
     * 图片路径
     */
    private String imagePath;

    /**
     * 保存文件夹
     */
    private String saveDirPath;


    /**
     * Puts both paths into the extras that onCreate reads back. saveDirPath may be null or empty,
     * and onCommit then chooses a default folder.
     */
    public static void start(Context context, String imagePath, String saveDirPath) {
        Intent starter = new Intent(context, AlysjRlrtRlmzActivity.class);
        starter.putExtra("image_path", imagePath);
        starter.putExtra("save_dir_path", saveDirPath);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_rlrtrlmz);

        findViewById(R.id.iv_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(view -> onSave());
        // Strength is the 0–100 progress scaled to 0–1, so progress 60 sends 0.6f. The lambda runs
        // on click, after onCreate has assigned adapter further down.
        findViewById(R.id.tv_commit).setOnClickListener(view -> onCommit(adapter.getCurrent().type, sb_strength.getProgress() * 0.01f));

        ivResult = findViewById(R.id.iv_result);

        rv_type = findViewById(R.id.rv_type);

        tv_strength = findViewById(R.id.tv_strength);
        sb_strength = findViewById(R.id.sb_strength);
        sb_strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // The label changes only when the progress changes, so it keeps its layout text
                // until the first move.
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
        rv_type.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        // The type codes 1–6 are the values sent as type to rlmz. Both lists must match in length
        // and order, because onBindViewHolder pairs them by position.
        List<Item> list = new ArrayList<>();
        list.add(new Item("基础妆", 1));
        list.add(new Item("少女妆", 2));
        list.add(new Item("活力妆", 3));
        list.add(new Item("优雅妆", 4));
        list.add(new Item("魅惑妆", 5));
        list.add(new Item("梅子妆", 6));
        List<Img> imgList = new ArrayList<>();
        imgList.add(new Img(R.mipmap.btn_meizhuang_1));
        imgList.add(new Img(R.mipmap.btn_meizhuang_2));
        imgList.add(new Img(R.mipmap.btn_meizhuang_3));
        imgList.add(new Img(R.mipmap.btn_meizhuang_4));
        imgList.add(new Img(R.mipmap.btn_meizhuang_5));
        imgList.add(new Img(R.mipmap.btn_meizhuang_6));
        // setImg and setData both reset the selection to index 0, so the first style starts
        // selected.
        adapter.setImg(imgList);
        adapter.setData(list);

        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");

        // Without an image path nothing is shown, and onCommit then returns at once.
        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(imagePath).into(ivResult);
        }
    }

    /**
     * type comes from the selected Item and strength ranges from 0 to 1. The method returns
     * without a request when no image path was given.
     */
    private void onCommit(int type, float strength) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        // Falls back to the shared public Pictures folder and creates the folder with its parents
        // if it is missing. The result is kept in saveDirPath so that onSave writes to the same
        // place.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        File saveDir = new File(saveDirPath);
        if (!saveDir.exists() || !saveDir.isDirectory()) {
            saveDir.mkdirs();
        }

        // onStart shows the loading indicator, and each of the other two callbacks hides it before
        // handling the result.
        RlrtHelper.rlmz(this, new File(imagePath), type, strength, new AlysjCallback2() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String img) {
                cancelLoading();
                // Each success replaces url, so onSave always saves the latest result.
                url = img;
                Glide.with(AlysjRlrtRlmzActivity.this).load(img).into(ivResult);
            }

            @Override
            public void onFailed(String msg) {
                cancelLoading();
                showMessage(msg);
            }
        });
    }


    /**
     * Does nothing until a makeup request has succeeded and set url.
     */
    protected void onSave() {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // subscribeOn runs the map body on an IO thread, because the Glide get() below blocks, and
        // observeOn returns the result to the main thread for the UI calls.
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(@NonNull Integer integer) throws Exception {
                        // The query string is dropped before the extension is taken. For
                        // .../a.jpg?k=v the suffix is .jpg and the file is named <millis>.jpg. A
                        // file name with no dot gives no extension.
                        String[] split = url.split("\\?");
                        String name = split[0].substring(split[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        // downloadOnly(...).get() waits for the full-size download and returns
                        // Glide's cached file, which is then copied to the target name.
                        File src = Glide.with(AlysjRlrtRlmzActivity.this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        AlysjFileUtil.copy(src, file);
                        // Without this broadcast the new file would not appear in gallery apps
                        // until a later media scan.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

                        return file.getAbsolutePath();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        // onSubscribe runs on the thread that called subscribe, here the main
                        // thread, before the IO work starts.
                        showLoading();
                    }

                    @Override
                    public void onNext(@NonNull String path) {
                        cancelLoading();
                        showMessage("保存成功 " + path);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancelLoading();
                        // Any exception from the download, the copy or the file naming in map ends
                        // here, and its message is shown.
                        showMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * name is the label shown in the list, and type is the code sent to rlmz.
     */
    public static class Item {
        public String name;
        public int type;


        public Item(String name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * img holds a drawable resource id that Glide loads into the row icon.
     */
    public static class Img {
        public int img;

        public Img(int img) {
            this.img = img;
        }
    }

    /**
     * Binds each style row and tracks the selected row in index. A click moves the selection, and
     * the selected row's name is drawn in the theme color.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Item> list = new ArrayList<>();
        private List<Img> imgList = new ArrayList<>();
        private Context context;
        /**
         * Position of the selected row, reset to 0 by setData and setImg.
         */
        private int index;

        public MyAdapter(Context context) {
            this.context = context;
        }

        public void setData(List<Item> list) {
            this.index = 0;
            this.list.clear();
            this.list.addAll(list);
            notifyDataSetChanged();
        }

        public void setImg(List<Img> list) {
            this.index = 0;
            this.imgList.clear();
            this.imgList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Returns null when index is past the end, for example when the list is empty.
         */
        public Item getCurrent() {
            if (index <= list.size() - 1) {
                return list.get(index);
            }

            return null;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.alysj_item_rlrtrlmz, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;

            Item item = list.get(position);

            // imgList needs at least as many entries as list, because getItemCount counts only
            // list.
            Img img = imgList.get(position);

            Glide.with(context).load(img.img).into(viewHolder.ivImage);
            viewHolder.tvName.setText(item.name);

            // The position is stored as the tag so that the single shared listener knows which row
            // was clicked.
            viewHolder.layoutItem.setTag(position);
            viewHolder.layoutItem.setOnClickListener(onClickListener);

            // Rows are recycled, so both branches must set the color, or an old highlight would
            // stay on a reused view.
            if (index == position) {
                viewHolder.tvName.setTextColor(context.getResources().getColor(R.color.alysjTheme));
            } else {
                viewHolder.tvName.setTextColor(Color.GRAY);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * The listener acts only on Integer tags from the layout_item view. It redraws every row
         * so that the old highlight is cleared and the new one appears.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag instanceof Integer) {
                    int tagIndex = (int) tag;

                    if (v.getId() == R.id.layout_item) {
                        index = tagIndex;
                        notifyDataSetChanged();
                    }
                }
            }
        };

        static class ViewHolder extends RecyclerView.ViewHolder {

            ImageView ivImage;
            TextView tvName;

            RelativeLayout layoutItem;

            ViewHolder(@NonNull View itemView) {
                super(itemView);

                layoutItem = itemView.findViewById(R.id.layout_item);
                tvName = itemView.findViewById(R.id.tv_name);
                ivImage = itemView.findViewById(R.id.image);
            }
        }
    }
}
