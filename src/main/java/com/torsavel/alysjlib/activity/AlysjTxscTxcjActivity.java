/*
 * Crops an image in two steps and saves the result. At step 0 the crop view shows the decoded
 * image. The button then calls toStep1, which sends the image and the crop size to
 * TxscHelper.txcj, reads the result URL from the JSON reply, shows it and moves to step 1. At step
 * 1 the same button saves the URL's file into the save folder. The back key at step 1 returns to
 * step 0 instead of closing.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.torsavel.alysjlib.AlysjCropView;
import com.torsavel.alysjlib.AlysjFileUtil;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.TxscHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图像裁剪
 */
public class AlysjTxscTxcjActivity extends AlysjBaseActivity {

    private AlysjCropView cropView;
    private ImageView ivResult;
    private TextView tvSave;

    /**
     * Decoded in onCreate and recycled in onDestroy after the crop view no longer needs it.
     */
    private Bitmap bitmap;

    /**
     * 图片保存路径
     */
    private String saveDirPath;

    /**
     * 图片路径
     */
    private String imagePath;

    /**
     * 裁剪请求成功后的链接
     */
    private String url;


    public static void start(Context context, String imagePath, String saveDirPath) {
        Intent starter = new Intent(context, AlysjTxscTxcjActivity.class);
        starter.putExtra("image_path", imagePath);
        starter.putExtra("save_dir_path", saveDirPath);
        context.startActivity(starter);
    }

    /**
     * 0 means cropping and 1 means showing the result. The value picks the button action, the
     * button label and the view that is visible.
     */
    private int step;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_txsctxcj);

        findViewById(R.id.iv_back).setOnClickListener(view -> onBackPressed());
        tvSave = findViewById(R.id.tv_save);
        tvSave.setOnClickListener(view -> {
            // The button both confirms the crop and saves, depending on the current step.
            switch (step) {
                case 0:
                    toStep1();
                    break;
                case 1:
                    onSave();
                    break;
            }
        });

        cropView = findViewById(R.id.cv);
        ivResult = findViewById(R.id.iv_result);

        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");

        if (!TextUtils.isEmpty(imagePath)) {
            // Decodes the file at full resolution. decodeFile returns null for a file it cannot
            // decode.
            bitmap = BitmapFactory.decodeFile(imagePath);
            cropView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDestroy() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }

        super.onDestroy();
    }

    private void toStep1() {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }

        if (TextUtils.isEmpty(saveDirPath)) {
            // Unlike the makeup screen, the default here is an Alysj folder at the external
            // storage root.
            saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alysj";
        }
        File saveDir = new File(saveDirPath);
        if (!saveDir.exists() || !saveDir.isDirectory()) {
            saveDir.mkdirs();
        }

        RectF cropRectPx = cropView.getCropRectPx();

        // Only the crop rectangle's width and height are sent, truncated to int, so 300.7 × 200.2
        // px becomes 300 × 200.
        TxscHelper.txcj(new File(imagePath), (int) cropRectPx.width(), (int) cropRectPx.height(), new AlysjCallback() {
            @Override
            public void onStart() {
                showLoading();
                // Clearing url at the start means a failed request leaves nothing to save from an
                // earlier crop.
                url = null;
            }

            @Override
            public void onSucceed(String msg) {
                cancelLoading();
                try {
                    // The reply must have the form {"data":{"url":...}}. A missing key throws
                    // JSONException, shows its message and leaves the step at 0.
                    JSONObject json = new JSONObject(msg);
                    JSONObject dataObj = json.getJSONObject("data");
                    url = dataObj.getString("url");
                    Glide.with(AlysjTxscTxcjActivity.this)
                            .load(url)
                            .into(ivResult);
                    step = 1;
                    onChangeStep();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onFailed(String msg) {
                cancelLoading();
                showMessage(msg);
            }
        });
    }


    protected void onSave() {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // doOnNext passes the item through unchanged, so onNext fires only after the file has been
        // written, and any exception skips it and goes to onError.
        Observable.just(1)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        String[] split = url.split("\\?");
                        String name = split[0].substring(split[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        File src = Glide.with(AlysjTxscTxcjActivity.this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        AlysjFileUtil.copy(src, file);
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        showLoading();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        cancelLoading();
                        showMessage("保存成功");
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        cancelLoading();
                        showMessage(e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Switches the button label and which of the two image views is visible to match step.
     */
    private void onChangeStep() {
        switch (step) {
            case 0:
                tvSave.setText("确定");

                ivResult.setVisibility(View.INVISIBLE);
                cropView.setVisibility(View.VISIBLE);
                break;
            case 1:
                tvSave.setText("保存");

                ivResult.setVisibility(View.VISIBLE);
                cropView.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // url is kept here, but at step 0 the button crops again, so a new request must finish
        // before saving is possible.
        if (step == 1) {
            step = 0;
            ivResult.setImageBitmap(null);
            onChangeStep();
        } else {
            super.onBackPressed();
        }
    }
}
