/*
 * Lets the user pick one face-shape adjustment from a horizontal list, set a strength with a seek
 * bar, and run the source image through RlrtHelper.rlmx. onCreate fills MyAdapter with labels and
 * icons and reads the image path and save folder from the intent. onCommit prepares the save
 * folder and calls the helper, whose success callback shows the result and keeps its url. onSave
 * downloads that url through Glide on the io scheduler, copies it into the save folder under a
 * timestamp name and asks the media scanner to index it. Saving does nothing until a commit has
 * succeeded, because the url field is only set in onSucceed.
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

public class AlysjRlrtRlmxActivity extends AlysjBaseActivity {
    private ImageView ivResult;
    private RecyclerView rv_type;
    private TextView tv_strength;
    private SeekBar sb_strength;
    /**
     * Path of the source image. Every commit starts from this path, not from the previous result,
     * so adjustments do not stack.
     */
    private String imagePath;
    /**
     * May be replaced by the public Pictures folder in onCommit when the intent left it empty.
     */
    private String saveDirPath;
    /**
     * Result url, written only by the rlmx success callback and read by onSave.
     */
    private String url;

    private MyAdapter adapter;

    /**
     * The extra keys written here must match the ones onCreate reads back.
     */
    public static void start(Context context, String imgPath, String saveDirPath) {
        Intent intent = new Intent(context, AlysjRlrtRlmxActivity.class);
        intent.putExtra("image_path", imgPath);
        intent.putExtra("save_dir_path", saveDirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_rlrtrlmx);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave());
        // Sends the selected item's type code, not its list position, and scales the progress by
        // 0.01, so a progress of 50 becomes 0.5F. adapter is assigned further down, but the lambda
        // reads it only when clicked, after onCreate has finished.
        findViewById(R.id.tv_commit).setOnClickListener(v -> onCommit(adapter.getCurrent().type, sb_strength.getProgress() * 0.01F));

        ivResult = findViewById(R.id.iv_result);

        rv_type = findViewById(R.id.rv_type);
        tv_strength = findViewById(R.id.tv_strength);
        sb_strength = findViewById(R.id.sb_strength);
        sb_strength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw progress, not the scaled value that onCommit receives.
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

        // Type codes are not contiguous: 6 is never used, so from the seventh item on, the code is
        // position + 1 (position 6 sends 7, position 20 sends 21).
        List<Item> list = new ArrayList<>();
        list.add(new Item("颧骨", 0));
        list.add(new Item("削脸", 1));
        list.add(new Item("瘦脸", 2));
        list.add(new Item("脸长", 3));

        list.add(new Item("下巴缩短", 4));
        list.add(new Item("下巴拉长", 5));
        list.add(new Item("瘦下颌", 7));
        list.add(new Item("大眼", 8));

        list.add(new Item("眼角1", 9));
        list.add(new Item("眼距", 10));
        list.add(new Item("拉宽眼距", 11));
        list.add(new Item("眼角2", 12));

        list.add(new Item("眼睛高度", 13));
        list.add(new Item("瘦鼻", 14));
        list.add(new Item("鼻翼", 15));
        list.add(new Item("鼻长", 16));

        list.add(new Item("鼻头长", 17));
        list.add(new Item("唇宽", 18));
        list.add(new Item("嘴唇大小", 19));
        list.add(new Item("唇高", 20));

        list.add(new Item("人中", 21));

        // icons are matched to the items above by position
        List<Img> imgList = new ArrayList<>();
        imgList.add(new Img(R.mipmap.ic_meixing_quangu));
        imgList.add(new Img(R.mipmap.ic_meixing_xiaolian));
        imgList.add(new Img(R.mipmap.ic_meixing_shoulian));
        imgList.add(new Img(R.mipmap.ic_meixing_lianchang));

        imgList.add(new Img(R.mipmap.ic_meixing_suoxiaba));
        imgList.add(new Img(R.mipmap.ic_meixing_laxiaba));
        imgList.add(new Img(R.mipmap.ic_meixing_shouxiae));

        imgList.add(new Img(R.mipmap.ic_meixing_dayan));
        imgList.add(new Img(R.mipmap.ic_meixing_yanjiao));
        imgList.add(new Img(R.mipmap.ic_meixing_yanju));
        imgList.add(new Img(R.mipmap.ic_meixing_lakuan));

        imgList.add(new Img(R.mipmap.ic_meixing_yanjiao2));
        imgList.add(new Img(R.mipmap.ic_meixing_yangao));
        imgList.add(new Img(R.mipmap.ic_meixing_shoubi));
        imgList.add(new Img(R.mipmap.ic_meixing_biyi));

        imgList.add(new Img(R.mipmap.ic_meixing_bichang));
        imgList.add(new Img(R.mipmap.ic_meixing_bitouchang));
        imgList.add(new Img(R.mipmap.ic_meixing_chunkuan));
        imgList.add(new Img(R.mipmap.ic_meixing_chundaxiao));

        imgList.add(new Img(R.mipmap.ic_meixing_chungao));
        imgList.add(new Img(R.mipmap.ic_meixing_renzhong));


        // onBindViewHolder reads imgList at every position of list, so the icon list must be at
        // least as long as the item list (both hold 21 entries here). Both setters reset the
        // selection to the first item.
        adapter.setImg(imgList);
        adapter.setData(list);

        // The extras are read after the adapter is filled. Without an image path the preview stays
        // empty and onCommit returns at once.
        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");
        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(imagePath).into(ivResult);
        }

    }

    /**
     * Does nothing without a source image. If no folder was passed, it falls back to the public
     * Pictures folder and creates it here, not in onSave. onSave can rely on this because a url
     * only exists after this method has run.
     */
    private void onCommit(int type, float strength) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        File dir = new File(saveDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        // onStart shows the loading indicator, and both onSucceed and onFailed clear it before
        // updating the preview or showing the message.
        RlrtHelper.rlmx(this, new File(imagePath), type, strength, new AlysjCallback2() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String url) {
                cancelLoading();
                // Stores the result for onSave and replaces the preview. A later commit overwrites
                // it, so saving always takes the latest result.
                AlysjRlrtRlmxActivity.this.url = url;
                Glide.with(AlysjRlrtRlmxActivity.this).load(url).into(ivResult);
            }

            @Override
            public void onFailed(String message) {
                cancelLoading();
                showMessage(message);
            }
        });

    }

    /**
     * Returns when no commit has succeeded yet. Observable.just(1) only carries the work: the
     * value is ignored, map runs on the io scheduler, and the results come back on the main
     * thread.
     */
    protected void onSave() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // Drops the query string before taking the extension, so "…/b.jpg?x=1"
                        // gives ".jpg". A file name without "." (dots in the host or a folder do
                        // not count) gives no extension.
                        String[] urls = url.split("\\?");
                        String name = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        // The current time in milliseconds plus the extracted suffix names the
                        // file, for example "<millis>.jpg", so repeated saves do not reuse a name.
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        // get() blocks until Glide has the original-size file, which is why this map
                        // runs on the io scheduler.
                        File src = Glide.with(AlysjRlrtRlmxActivity.this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        // Copies out of Glide's cached download into the save folder. Any
                        // exception from get() or the copy reaches onError, and its message is
                        // shown.
                        AlysjFileUtil.copy(src, file);
                        // Asks the media scanner to index the new file so gallery apps can list
                        // it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        return file.getAbsolutePath();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // onSubscribe runs on the subscribing thread, which is the main thread
                        // when this is called from the save button, so the loading indicator can
                        // be shown here.
                        showLoading();
                    }

                    @Override
                    public void onNext(String path) {
                        cancelLoading();
                        showMessage("保存成功 " + path);
                    }

                    @Override
                    public void onError(Throwable e) {
                        cancelLoading();
                        showMessage(e.getMessage());
                    }

                    // Nothing is left to do here, because onNext has already cleared the loading
                    // indicator for the single emitted path.
                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Keeps one selected position. Tapping a row moves the selection and rebinds every row, so
     * only the selected name is drawn in the theme color and all others in gray.
     */
    private static class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private List<Item> list = new ArrayList<>();
        private List<Img> imgList = new ArrayList<>();
        /**
         * Position of the selected item in list. It starts at 0 and is reset to 0 by setData and
         * setImg.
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
         * Returns null when index is past the end, for example while list is empty.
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
            View itemView = LayoutInflater.from(context).inflate(R.layout.alysj_item_rlrtrlmx, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder vh = (ViewHolder) holder;
            Item item = list.get(position);
            Img img = imgList.get(position);
            Glide.with(context).load(img.img).into(vh.ivImage);
            vh.tvName.setText(item.name);
            // The position stored in the tag lets the single shared listener tell which row was
            // tapped.
            vh.layoutItem.setTag(position);
            vh.layoutItem.setOnClickListener(onClickListener);
            if (index == position) {
                vh.tvName.setTextColor(context.getResources().getColor(R.color.alysjTheme));
            } else {
                vh.tvName.setTextColor(Color.GRAY);
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layoutItem;
            TextView tvName;
            ImageView ivImage;

            ViewHolder(View itemView) {
                super(itemView);
                layoutItem = itemView.findViewById(R.id.layout_item);
                tvName = itemView.findViewById(R.id.tv_name);
                ivImage = itemView.findViewById(R.id.image);
            }
        }

        /**
         * Shared by all rows. It acts only on Integer tags from views with the layout_item id.
         */
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object obj = v.getTag();
                if (obj instanceof Integer) {
                    int position = (int) obj;
                    if (v.getId() == R.id.layout_item) {
                        index = position;
                        // A full refresh is used so that the previously highlighted row is rebound
                        // in gray as well.
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * name is the label shown in the row, and type is the code that onCommit passes to
     * RlrtHelper.rlmx.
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
     * img holds a drawable resource id, which Glide loads into the row's icon.
     */
    public static class Img {
        public int img;

        public Img(int img) {
            this.img = img;
        }
    }
}
