package com.torsavel.alysjlib.activity;

import android.app.ProgressDialog;
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every Alysj screen: one loading dialog per activity and toast messages.
 */
public class AlysjBaseActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;

    /**
     * The dialog is made on first use, so subclasses may call this any time after super.onCreate.
     * It cannot be cancelled by the user; cancelLoading closes it.
     */
    public void showLoading() {
        if (isFinishing()) return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage("加载中...");
        }
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Safe to call when the dialog was never made or is not showing.
     */
    public void cancelLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Callers often pass an exception message, which may be null. A toast with null text throws
     * (Toast.show on Android 11+, makeText under Robolectric), so null is shown as "null".
     */
    public void showMessage(String msg) {
        Toast.makeText(this, String.valueOf(msg), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // A dialog still showing when the activity goes would leak its window.
        cancelLoading();
        super.onDestroy();
    }
}
