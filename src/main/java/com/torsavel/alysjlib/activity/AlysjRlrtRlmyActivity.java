/*
 * Runs the source image through RlrtHelper.rlmy with sharpen, smooth and whiten levels taken from
 * three seek bars, then shows and can save the result. The yangshi extra picks the layout: 1 hides
 * the sharpen bar, 2 hides the whiten bar and changes the title. Hidden bars still pass their
 * current progress to onCommit. As in the other screen, the url set by the success callback is
 * what onSave downloads through Glide on the io scheduler, copies into the save folder under a
 * timestamp name and hands to the media scanner.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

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

public class AlysjRlrtRlmyActivity extends AlysjBaseActivity {
    private TextView tv_title;
    private ImageView ivResult;
    private TextView tv_sharp;
    private SeekBar sb_sharp;

    private TextView tv_smooth;
    private SeekBar sb_smooth;

    private TextView tv_white;
    private SeekBar sb_white;

    private String imagePath;
    private String saveDirPath;
    /**
     * Kept as a string and parsed as an int in onCreate, so it has to hold a number.
     */
    private String yangshi;
    private String url;

    /**
     * yangshi is passed as a string, and onCreate parses it with Integer.parseInt.
     */
    public static void start(Context context, String imgPath, String saveDirPath, String yangshi) {
        Intent intent = new Intent(context, AlysjRlrtRlmyActivity.class);
        intent.putExtra("image_path", imgPath);
        intent.putExtra("save_dir_path", saveDirPath);
        intent.putExtra("yangshi", yangshi);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_rlrtrlmy);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave());
        // Each progress is scaled by 0.01, so a sharpen value of 30 becomes 0.3F. The levels of
        // hidden bars are sent as well.
        findViewById(R.id.tv_commit).setOnClickListener(v -> onCommit(sb_sharp.getProgress() * 0.01F,
                sb_smooth.getProgress() * 0.01F, sb_white.getProgress() * 0.01F));

        tv_title = findViewById(R.id.tv_title);
        ivResult = findViewById(R.id.iv_result);

        tv_sharp = findViewById(R.id.tv_sharp);
        sb_sharp = findViewById(R.id.sb_sharp);

        tv_smooth = findViewById(R.id.tv_smooth);
        sb_smooth = findViewById(R.id.sb_smooth);

        tv_white = findViewById(R.id.tv_white);
        sb_white = findViewById(R.id.sb_white);

        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");
        yangshi = getIntent().getStringExtra("yangshi");

        // Any number other than 1 or 2 leaves all three bars visible with the default title.
        switch (Integer.parseInt(yangshi)) {
            case 1:
                tv_sharp.setVisibility(View.GONE);
                sb_sharp.setVisibility(View.GONE);
                break;
            case 2:
                tv_white.setVisibility(View.GONE);
                sb_white.setVisibility(View.GONE);
                tv_title.setText("图片美化");
                break;
        }

        if (!TextUtils.isEmpty(imagePath)) {
            Glide.with(this).load(imagePath).into(ivResult);
        }

        // One listener serves all three bars and tells them apart by view id.
        for (SeekBar seekBar : new SeekBar[]{sb_sharp, sb_smooth, sb_white}) {
            seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        }
    }

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Updates only the label next to the moved bar, using the raw progress rather than the
            // scaled level.
            int id = seekBar.getId();
            if (id == R.id.sb_sharp) {
                tv_sharp.setText("锐化：" + progress);
            } else if (id == R.id.sb_smooth) {
                tv_smooth.setText("平滑：" + progress);
            } else if (id == R.id.sb_white) {
                tv_white.setText("美白：" + progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    private void onCommit(float sharpen_level, float smooth_level, float whiten_level) {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        // Falls back to the public Pictures folder and creates it before the request. onSave
        // relies on this, since a url exists only after a commit.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        File dir = new File(saveDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        // Always starts from the original image. onStart shows the loading indicator, and both
        // result callbacks clear it.
        RlrtHelper.rlmy(this, new File(imagePath), sharpen_level, smooth_level, whiten_level, new AlysjCallback2() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String url) {
                cancelLoading();
                // Keeps the latest result for onSave. Each successful commit replaces it.
                AlysjRlrtRlmyActivity.this.url = url;
                Glide.with(AlysjRlrtRlmyActivity.this).load(url).into(ivResult);
            }

            @Override
            public void onFailed(String message) {
                cancelLoading();
                showMessage(message);
            }
        });

    }

    /**
     * Returns until a commit has succeeded. The emitted 1 is ignored: map runs on the io scheduler
     * and the results are handled on the main thread.
     */
    protected void onSave() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Observable.just(1)
                .map(new Function<Integer, String>() {
                    @Override
                    public String apply(Integer integer) throws Exception {
                        // The query string is cut off before the extension is taken. A file name
                        // without "." gives no extension.
                        String[] urls = url.split("\\?");
                        String name = urls[0].substring(urls[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        // The file name is the current time in milliseconds plus the suffix, so
                        // repeated saves get different names.
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        // get() blocks until Glide has the original-size file, which is why this
                        // runs on the io scheduler. Any exception here or in the copy goes to
                        // onError.
                        File src = Glide.with(AlysjRlrtRlmyActivity.this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                        AlysjFileUtil.copy(src, file);
                        // Makes the saved copy visible to gallery apps through the media scanner.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                        return file.getAbsolutePath();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Called on the subscribing thread, which is the main thread when this is
                        // triggered by the save button, so the loading indicator can be shown
                        // here.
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

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
