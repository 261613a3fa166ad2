/*
 * Shows a local image and scores it with three TxscHelper requests started together: composition
 * (txgtmxpf, data.score), exposure (txbgdpf, data.exposure) and sharpness (txqxdpf,
 * data.sharpness). Each success stores its value in its own field and calls changeScore.
 * changeScore rewrites the text from all three fields, so results may arrive in any order.
 */
package com.torsavel.alysjlib.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torsavel.alysjlib.R;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.TxscHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AlysjImagePingActivity extends AlysjBaseActivity {

    private String imagePath;
    /**
     * The doubles default to 0.0, so a score that has not arrived yet, or whose request failed,
     * shows as 0.0.
     */
    private double compositionScore;
    private double exposureScore;
    private double sharpnessScore;

    private TextView tvPing;

    public static void start(Context context, String imagePath) {
        Intent intent = new Intent(context, AlysjImagePingActivity.class);
        intent.putExtra("image_path", imagePath);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alysj_activity_imageping);

        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        tvPing = findViewById(R.id.tv_ping);
        ImageView ivResult = findViewById(R.id.iv_result);

        imagePath = getIntent().getStringExtra("image_path");
        Glide.with(this).load(imagePath).into(ivResult);

        startRequest();
    }

    private void startRequest() {
        if (TextUtils.isEmpty(imagePath)) return;

        TxscHelper.txgtmxpf(new File(imagePath), new AlysjCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(String json) {
                try {
                    // A missing data or score key throws JSONException; the message is shown and
                    // the field keeps its previous value.
                    compositionScore = new JSONObject(json).getJSONObject("data").getDouble("score");
                    changeScore();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                showMessage(error);
            }
        });
        TxscHelper.txbgdpf(new File(imagePath), new AlysjCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSucceed(String json) {
                try {
                    exposureScore = new JSONObject(json).getJSONObject("data").getDouble("exposure");
                    changeScore();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showMessage(e.getMessage());
                }
            }

            @Override
            public void onFailed(String error) {
                showMessage(error);
            }
        });
        // Only this request shows and hides the loading indicator, so the indicator may disappear
        // while the composition or exposure score is still pending.
        TxscHelper.txqxdpf(new File(imagePath), new AlysjCallback() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSucceed(String json) {
                cancelLoading();
                try {
                    sharpnessScore = new JSONObject(json).getJSONObject("data").getDouble("sharpness");
                    changeScore();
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
    }

    private void changeScore() {
        // Example: if only exposure has returned 85.5, the three lines read 0.0, 85.5 and 0.0.
        // Each later result updates its own line on the next call.
        tvPing.setText("构图美学评分：" + compositionScore + "\n曝光度评分：" + exposureScore + "\n清晰度评分：" + sharpnessScore);
    }
}
