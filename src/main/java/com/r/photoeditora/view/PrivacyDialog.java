package com.r.photoeditora.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.r.photoeditora.R;

/**
 * 隐私政策弹窗
 * The layout is set here, so tv_content, tv_disagree and tv_agree can be looked up before show().
 * Back and taps outside do nothing; only the caller's agree handler dismisses it.
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        // Must come before setContentView, or the window keeps an empty title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
