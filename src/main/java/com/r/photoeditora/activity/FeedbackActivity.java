/*
 * Collects free-text feedback on a single screen. A text watcher keeps a character counter in step
 * with the input field. The commit button checks only that the field is not empty, then shows a
 * message and closes the screen. The back arrow goes through onBackPressed, not a direct finish.
 */
package com.r.photoeditora.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityFeedbackBinding;

/**
 * 反馈类
 */
public class FeedbackActivity extends BaseActivity<ActivityFeedbackBinding> {

    private static final String TAG = FeedbackActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so that binding is already set up when the listener is
        // attached.
        binding.etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter is rebuilt from the full text after every edit, so 37 characters
                // show "37/200". The 200 is display only, and nothing here limits the input
                // length.
                binding.tvTip.setText(editable.toString().length() + "/200");

            }
        });
    }

    @Override
    protected void initEvent() {
        binding.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.tvCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty rejects only a zero-length string, so input made only of
                // spaces counts as content and is accepted.
                if (TextUtils.isEmpty(binding.etContent.getText().toString())) {
                    showMessage("请输入反馈意见");
                } else {
                    showMessage("已提交");
                    finish();

                }


            }
        });
    }

    @Override
    protected void initView() {

    }


}
