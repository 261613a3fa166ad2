/*
 * Acts as the settings and profile menu: each row either opens another screen (privacy policy,
 * feedback, about) or runs the cache-clean action. The back arrow goes through onBackPressed.
 */
package com.r.photoeditora.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.r.photoeditora.base.BaseActivity;
import com.r.photoeditora.databinding.ActivityMineBinding;

public class MineActivity extends BaseActivity<ActivityMineBinding> {


    @Override
    protected void initEvent() {
        binding.qlhc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clean action shows loadView for a fixed 1000 ms, then dismisses it and shows
                // a success message. No other work runs between those two steps.
                loadView.show();
                // The no-argument Handler binds to the calling thread's looper. Here that is the
                // main thread, so run() can touch loadView and show messages.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadView.dismiss();
                        showMessage("清理成功");
                    }
                },1000);
            }
        });
        binding.yszc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the privacy policy page through WebActivity's static helper, which builds
                // the URL and title itself.
                WebActivity.startYinsi(MineActivity.this);
            }
        });
        binding.back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        binding.yjfk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MineActivity.this, FeedbackActivity.class));
            }
        });
        binding.about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MineActivity.this, AboutActivity.class));
            }
        });

    }

    @Override
    protected void initView() {

    }


}
