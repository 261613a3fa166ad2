/*
 * Runs one of seven image operations on a local image, shows the resulting image and saves it on
 * request. start() passes the image path, save folder and an operation type code. onCreate reads
 * them, and startRequest resolves the folder and then switches on type to call the matching
 * TxscHelper, FgktHelper or RlrtHelper method. Every success stores the result URL in url and
 * loads it into ivResult, and onSave later downloads that same URL into the save folder. url is
 * the only link between the request and saving, so saving does nothing until a result has arrived.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.torsavel.alysjlib.AlysjFileUtil;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.AlysjCallback2;
import com.torsavel.alysjlib.data.FgktHelper;
import com.torsavel.alysjlib.data.RlrtHelper;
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

public class AlysjImageResultActivity extends AlysjBaseActivity {

    /**
     * Type codes carried in the "type" extra: 1–4 go to TxscHelper, 21 to FgktHelper and 31–32 to
     * RlrtHelper. Any other value, including 0 when the extra is missing, requests nothing.
     */
    public static final int TYPE_TXSC_TXCF = 1;
    public static final int TYPE_TXSC_GQSCQY = 2;
    public static final int TYPE_TXSC_TXSCZQ = 3;
    public static final int TYPE_TXSC_TBBZCC = 4;
    public static final int TYPE_FGKT_RTFG = 21;
    public static final int TYPE_RLRT_RLXFZQ = 31;
    public static final int TYPE_RLRT_RLXXTM = 32;

    private int type;
    private String imagePath;
    private String saveDirPath;
    /**
     * Result image URL. It is null until a request succeeds, cleared again when a JSON-based
     * request starts, and read by onSave.
     */
    private String url;
    private ImageView ivResult;

    public static void start(Context context, String imagePath, String saveDirPath, int type) {
        Intent intent = new Intent(context, AlysjImageResultActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("save_dir_path", saveDirPath);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_imageresult);

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        // The lambda reads type at click time, so wiring it before type is read from the intent
        // below still passes the right value.
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave(type));
        ivResult = findViewById(R.id.iv_result);

        // A missing extra yields 0, which falls to the default branch of startRequest's switch.
        type = getIntent().getIntExtra("type", 0);
        imagePath = getIntent().getStringExtra("image_path");
        saveDirPath = getIntent().getStringExtra("save_dir_path");

        startRequest();
    }

    private void startRequest() {
        if (TextUtils.isEmpty(imagePath)) return;
        // An empty save folder falls back to an "Alysj" folder at the root of external storage;
        // mkdirs also creates missing parents.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Alysj";
        }
        File dir = new File(saveDirPath);
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }

        switch (type) {
            case TYPE_TXSC_TXCF:
                TxscHelper.txcf(new File(imagePath), new AlysjCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                        // Clearing url when the request starts means a failed or unparsable result
                        // leaves saving disabled instead of keeping an older URL.
                        url = null;
                    }

                    @Override
                    public void onSucceed(String json) {
                        cancelLoading();
                        try {
                            // The result key differs by operation: "url" for TXCF, the first entry
                            // of "imageList" for GQSCQY, and "imageURL" for TXSCZQ, TBBZCC and RTFG.
                            // A missing key shows the JSON error and leaves url null, so saving
                            // stays disabled.
                            url = new JSONObject(json).getJSONObject("data").getString("url");
                            showResult(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_TXSC_GQSCQY:
                TxscHelper.gqscqy(new File(imagePath), new AlysjCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                        url = null;
                    }

                    @Override
                    public void onSucceed(String json) {
                        cancelLoading();
                        try {
                            // An empty imageList makes getString(0) throw JSONException, which is
                            // handled like a missing key.
                            url = new JSONObject(json).getJSONObject("data").getJSONArray("imageList").getString(0);
                            showResult(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_TXSC_TXSCZQ:
                TxscHelper.txsczq(new File(imagePath), new AlysjCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                        url = null;
                    }

                    @Override
                    public void onSucceed(String json) {
                        cancelLoading();
                        try {
                            url = new JSONObject(json).getJSONObject("data").getString("imageURL");
                            showResult(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_TXSC_TBBZCC:
                // Unlike the other TxscHelper calls here, tbbzcc also receives the activity as a
                // Context.
                TxscHelper.tbbzcc(AlysjImageResultActivity.this, new File(imagePath), new AlysjCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                        url = null;
                    }

                    @Override
                    public void onSucceed(String json) {
                        cancelLoading();
                        try {
                            url = new JSONObject(json).getJSONObject("data").getString("imageURL");
                            showResult(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_FGKT_RTFG:
                FgktHelper.rtfg(new File(imagePath), new AlysjCallback() {
                    @Override
                    public void onStart() {
                        showLoading();
                        url = null;
                    }

                    @Override
                    public void onSucceed(String json) {
                        cancelLoading();
                        try {
                            url = new JSONObject(json).getJSONObject("data").getString("imageURL");
                            showResult(url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMessage(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_RLRT_RLXFZQ:
                // The RlrtHelper operations use AlysjCallback2, whose onSucceed receives the
                // result URL itself, so no JSON is parsed.
                RlrtHelper.rlxfzq(AlysjImageResultActivity.this, new File(imagePath), new AlysjCallback2() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSucceed(String url) {
                        cancelLoading();
                        // The callback parameter shadows the field, hence the qualified
                        // assignment.
                        AlysjImageResultActivity.this.url = url;
                        showResult(url);
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            case TYPE_RLRT_RLXXTM:
                RlrtHelper.rlxxtm(AlysjImageResultActivity.this, new File(imagePath), new AlysjCallback2() {
                    @Override
                    public void onStart() {
                        showLoading();
                    }

                    @Override
                    public void onSucceed(String url) {
                        cancelLoading();
                        AlysjImageResultActivity.this.url = url;
                        showResult(url);
                    }

                    @Override
                    public void onFailed(String error) {
                        cancelLoading();
                        showMessage(error);
                    }
                });
                break;
            default:
                break;
        }
    }

    private void showResult(final String imageURL) {
        // Glide loads the remote result URL into the result view; saving fetches the same URL
        // separately.
        Glide.with(AlysjImageResultActivity.this).load(imageURL).into(ivResult);
    }

    protected void onSave(int type) {
        // Returns silently while no result URL is stored, for example on a tap while the request
        // is still running or after it failed.
        if (TextUtils.isEmpty(url)) return;

        // just(1) is only a trigger: doOnNext runs the blocking Glide download on an IO thread,
        // and the observer reports on the main thread.
        Observable.just(1)
                .doOnNext(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        String[] strings = url.split("\\?");
                        String name = strings[0].substring(strings[0].lastIndexOf("/") + 1);
                        String suffix = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
                        File file = new File(saveDirPath, System.currentTimeMillis() + suffix);
                        // downloadOnly(...).get() blocks until Glide has the original-size file on
                        // disk and throws if the download fails; that exception ends in onError.
                        AlysjFileUtil.copy(Glide.with(AlysjImageResultActivity.this).load(url).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get(), file);
                        // The media scanner broadcast lets gallery apps pick up the saved file.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Called on the clicking thread before the IO work starts, so the
                        // indicator shows at once.
                        showLoading();
                    }

                    @Override
                    public void onNext(Integer integer) {
                        cancelLoading();
                        // Reached only when doOnNext completed without throwing.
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
}
