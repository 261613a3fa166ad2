/*
 * Hosts the home screen and the first-run privacy prompt. initView puts the fragments in a pager,
 * and initEvent wires the camera button. initEvent also reads a first-run flag from the private
 * "share" preferences and shows the privacy dialog while that flag is unset. The dialog's text has
 * two coloured, clickable keywords that open the privacy policy and the user agreement in
 * WebActivity. Only the agree button closes the dialog, and it also stores the flag so the prompt
 * does not return.
 */
package com.r.photoeditora.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.r.photoeditora.R;
import com.r.photoeditora.adapter.ViewpagerAdapter;
import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityMainBinding;
import com.r.photoeditora.fragment.HomeFragment;
import com.r.photoeditora.view.PrivacyDialog;

public class MainActivity extends BaseActivity<ActivityMainBinding> {
    private ViewpagerAdapter adapter;
    /**
     * The pager gets exactly one page, a HomeFragment.
     */
    private Fragment[] fragments = {new HomeFragment()};
    /**
     * Kept as a field because the agree handler runs long after initEvent returns and needs this
     * editor to write the flag.
     */
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    protected void initEvent() {
        binding.paizhao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with startActivity and no output extra, so the camera app runs on its
                // own and no photo comes back to this activity.
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivity(intent);
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        // The key has a trailing space. The write in the agree handler uses the same string, so
        // the two must stay exactly identical or the flag is never seen.
        boolean isFirstRun = sharedPreferences.getBoolean("isFirstRun " , true);
        mEditor = sharedPreferences.edit();

        if (isFirstRun){
            showPrivacy();
        }

    }

    /**
     * 显示隐私政策
     */
    private void showPrivacy(){
        PrivacyDialog dialog = new PrivacyDialog(this);
        TextView tvContent = dialog.findViewById(R.id.tv_content);
        TextView tvDisagree = dialog.findViewById(R.id.tv_disagree);
        TextView tvAgree = dialog.findViewById(R.id.tv_agree);
        dialog.show();

        String content = this.getResources().getString(R.string.privacy_tips);
        String privacyKey = this.getResources().getString(R.string.privacy_tips_key1);
        String agreementKey = this.getResources().getString(R.string.privacy_tips_key2);
        // Both key strings must appear inside privacy_tips. If one is missing, indexOf gives -1,
        // and setSpan rejects a negative start.
        int privacyStart = content.indexOf(privacyKey);
        int agreementStart = content.indexOf(agreementKey);
        SpannableString spannable = new SpannableString(content);
        ForegroundColorSpan span1 = new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark));
        spannable.setSpan(span1, privacyStart, privacyStart + privacyKey.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimaryDark)), agreementStart, agreementStart + agreementKey.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        // The clickable span sits over the same range as the colour span. Turning off the
        // underline keeps the link styled by colour alone.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebActivity.startYinsi(view.getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan, privacyStart, privacyStart + privacyKey.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                WebActivity.startXieyi(view.getContext());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        spannable.setSpan(clickableSpan2, agreementStart, agreementStart + agreementKey.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        tvContent.setHighlightColor(Color.TRANSPARENT); //设置点击后的颜色为透明
        // Without LinkMovementMethod, the ClickableSpans in the text would never get touch events.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance()); //开始响应点击事件
        tvContent.setText(spannable);

        Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高）
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值

        // Sizes the dialog from the display width; for example, a 1080 px wide screen gives an 864
        // px dialog. The attributes are changed after show() and then applied with setAttributes.
        p.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8

        dialog.getWindow().setAttributes(p); // 设置生效

        tvDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Disagree never dismisses the dialog, so the user cannot leave the prompt without
               // agreeing.
               showMessage( "请先同意协议内容");
            }
        });

        tvAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // commit writes synchronously, so the flag is stored before the handler returns.
                // The next launch then reads false and skips the dialog.
                mEditor.putBoolean("isFirstRun ",false);
                mEditor.commit();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back never closes the home screen: the first press toasts, a second within 3 s goes to
        // the launcher (BaseActivity.exit).
        exit();
    }

    @Override
    protected void initView() {
        // Uses the activity's own fragment manager, since the fragments are top-level pages of
        // this activity.
        adapter = new ViewpagerAdapter(getSupportFragmentManager(), fragments);
        binding.viewpager.setAdapter(adapter);

    }
}
