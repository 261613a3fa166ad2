// Stand-in for XPopup (com.lxj.xpopup), which no registry serves. Only the members this project
// calls, written from its callers.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A popup shown over an activity in a dialog window without a frame. The dialog is made on the
 * first show(); show() and dismiss() are called on the main thread.
 */
public class BasePopupView {
    private final Context context;
    private final View content;
    private Dialog dialog;

    protected BasePopupView(Context context, View content) {
        this.context = context;
        this.content = content;
    }

    /** The loading popup of {@code XPopup.Builder.asLoading()}: a progress spinner on a dark rounded square. */
    public static BasePopupView loading(Context context) {
        int size = dp(context, 90);
        int pad = dp(context, 20);
        FrameLayout box = new FrameLayout(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC222222);
        background.setCornerRadius(dp(context, 10));
        box.setBackground(background);
        box.setPadding(pad, pad, pad, pad);
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        box.addView(spinner, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        box.setMinimumWidth(size);
        box.setMinimumHeight(size);
        return new BasePopupView(context, box);
    }

    public BasePopupView show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(content);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    private static int dp(Context context, float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }
}
