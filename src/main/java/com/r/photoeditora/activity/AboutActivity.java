/*
 * Shows the about screen: initView puts the build-time app name into the title view, and the back
 * arrow finishes the activity.
 */
package com.r.photoeditora.activity;

import com.r.photoeditora.BuildConfig;
import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityAboutBinding;

public class AboutActivity extends BaseActivity<ActivityAboutBinding> {
    @Override
    protected void initEvent() {
        binding.topBarBack.setOnClickListener(view -> finish());
    }

    @Override
    protected void initView() {
        binding.appName.setText(BuildConfig.APP_NAME);
    }
}
