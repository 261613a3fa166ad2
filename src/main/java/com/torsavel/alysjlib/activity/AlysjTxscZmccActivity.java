/*
 * Lets the user mark a rectangle on a local picture, sends the picture and that rectangle to
 * TxscHelper.zmcc, shows the image the service returns, and can download that image into a save
 * directory. The screen has two steps held in the step field: 0 shows the crop view and 1 shows
 * the result. The save button and the back button both act on the current step. The url field
 * carries the result from toStep1 to onSave. The start method passes the picture path and the save
 * directory as extras, which onCreate reads back.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.torsavel.alysjlib.AlysjCropView;
import com.torsavel.alysjlib.AlysjFileUtil;
import com.torsavel.alysjlib.AlysjMathUtil;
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

public class AlysjTxscZmccActivity extends AlysjBaseActivity {
    private String imagePath;
    private Bitmap bitmap;
    private String saveDirPath;
    private AlysjCropView cv;
    private ImageView ivResult;
    private TextView tvSave;

    /**
     * The extra keys here must match the ones onCreate reads.
     */
    public static void start(Context context, String imagePath, String saveDirPath) {
        Intent intent = new Intent(context, AlysjTxscZmccActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("save_dir_path", saveDirPath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_txsczmcc);
        findViewById(R.id.iv_back).setOnClickListener(v -> {
            onBackPressed();
        });
        tvSave = findViewById(R.id.tv_save);
        // One button does both jobs: in step 0 it sends the crop, and in step 1 it saves the
        // result.
        tvSave.setOnClickListener(v -> {
            switch (step) {
                case 0:
                    toStep1();
                    break;
                case 1:
                    onSave();
                    break;
            }
        });
        cv = findViewById(R.id.cv);
        ivResult = findViewById(R.id.iv_result);

        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");
        // With an empty path nothing is decoded and the crop view stays empty. toStep1 then
        // returns at once.
        if (!TextUtils.isEmpty(imagePath)) {
            bitmap = BitmapFactory.decodeFile(imagePath);
            cv.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onDestroy() {
        // The bitmap is null if the path was empty or could not be decoded, so it is recycled only
        // when one exists.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        super.onDestroy();
    }

    private void toStep1() {
        if (TextUtils.isEmpty(imagePath)) return;
        // With no directory given, an "Alysj" folder under external storage is used. It is created
        // here so that onSave can later write into it.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alysj";
        }
        File dirFile = new File(saveDirPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) dirFile.mkdirs();

        RectF cropRect = cv.getCropRectPx();
        RectF imgRect = cv.getImageRectPx();

        // Each crop edge and size is divided by the image rect's width or height. For example, a
        // crop left of 50 px over an image 200 px wide gives x = 0.25, which getDecimalDown then
        // keeps to 4 places.
        double x = cropRect.left / imgRect.width();
        double y = cropRect.top / imgRect.height();
        double width = cropRect.width() / imgRect.width();
        double height = cropRect.height() / imgRect.height();
        x = AlysjMathUtil.getDecimalDown(x, 4);
        y = AlysjMathUtil.getDecimalDown(y, 4);
        width = AlysjMathUtil.getDecimalDown(width, 4);
        height = AlysjMathUtil.getDecimalDown(height, 4);
        TxscHelper.zmcc(this, new File(imagePath), x, y, width, height, new AlysjCallback() {
            @Override
            public void onStart() {
                showLoading();
                // Clearing url makes onSave do nothing while a request is running, or after one
                // has failed.
                url = null;
            }

            @Override
            public void onSucceed(String data) {
                cancelLoading();
                try {
                    // The reply must have the form {"data":{"imageURL":...}}. If it cannot be
                    // parsed, the screen stays on step 0 and shows the parse error.
                    url = new JSONObject(data).getJSONObject("data").getString("imageURL");
                    Glide.with(AlysjTxscZmccActivity.this)
                            .load(url)
                            .into(ivResult);
                    // The screen moves to the result only after a URL has been read and handed to
                    // Glide.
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

    /**
     * The field starts at 0, so the screen opens on the crop view.
     */
    private int step;//0:选择区域 1:结果展示
    /**
     * Set only by a successful toStep1. While it is empty, the save button does nothing.
     */
    private String url;

    protected void onSave() {
        if (TextUtils.isEmpty(url)) return;
        // Glide's get() blocks while it downloads, so the work runs on the io scheduler, and the
        // result is delivered back on the main thread.
        Observable.just(1)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // The query string is dropped before taking the extension. A file name
                        // without "." gives no extension.
                        String[] urls = url.split("\\?");
                        // For example, ".../b.png?x=1" gives the name "b.png" and the suffix
                        // ".png", so the file saved is "<millis>.png".
                        String name = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        // downloadOnly fetches the image at full size into a local file, which is
                        // then copied to the target.
                        AlysjFileUtil.copy(Glide.with(AlysjTxscZmccActivity.this)
                                .load(url)
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(), file);
                        // Asks the media scanner to index the new file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Loading is shown at subscribe time, before the io work starts.
                        showLoading();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        cancelLoading();
                        showMessage("保存成功");
                    }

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

    /**
     * Only one of the crop view and the result view is visible at a time, and the button label
     * follows the step.
     */
    private void onChangeStep() {
        switch (step) {
            case 0://选择区域
                tvSave.setText("确定");
                ivResult.setVisibility(View.INVISIBLE);
                cv.setVisibility(View.VISIBLE);
                break;
            case 1://结果展示
                tvSave.setText("保存");
                ivResult.setVisibility(View.VISIBLE);
                cv.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * In step 1, back returns to cropping and clears the result image. The crop view keeps its
     * picture, so another area can be chosen. In step 0, back closes the screen.
     */
    @Override
    public void onBackPressed() {
        switch (step) {
            case 1:
                step = 0;
                ivResult.setImageBitmap(null);
                onChangeStep();
                break;
            default:
                super.onBackPressed();
                break;
        }
    }
}
