/*
 * Base activity that inflates its view binding by reflection, runs the subclass's initView and
 * initEvent hooks, then makes the status bar transparent with dark icons. It implements BaseView
 * with toasts and one shared progress dialog, and its exit method needs two presses to send the
 * user to the home screen. Because the dialog and loadView are created after the hooks run,
 * showLoading and cancelLoading can't be used from initView or initEvent. release runs from
 * onDestroy for subclass cleanup.
 */
package com.r.photoeditora.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseActivity<T extends ViewBinding> extends AppCompatActivity implements BaseView {
    protected T binding;
    private ProgressDialog progressDialog;
    public BasePopupView loadView;
    private static BaseActivity instance = null;

    public static BaseActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the binding class from the subclass's generic superclass, so a subclass declared
        // as BaseActivity<ActivityMainBinding> yields ActivityMainBinding. This only works when
        // the direct superclass is this generic type with a concrete argument.
        Class cls = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // Generated bindings have a static inflate(LayoutInflater), so invoke gets null as its
            // receiver. If the lookup or the call fails, the error is only printed, binding stays
            // null and no content view is set.
            Method method = cls.getDeclaredMethod("inflate", LayoutInflater.class);
            binding = (T) method.invoke(null, getLayoutInflater());
            setContentView(binding.getRoot());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        // The hooks run after setContentView so the bound views exist, but before the progress
        // dialog and loadView are built below.
        initView();
        initEvent();
        // 6.0 以上版本 透明状态栏，内容延伸到状态栏下
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            //需要设置这个 flag 才能调用 setStatusBarColor 来设置状态栏颜色
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The translucent flag is cleared again once the transparent colour is set, so the
            // window draws the bar background itself. The LAYOUT_FULLSCREEN flag below then lets
            // content extend under the bar.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 状态栏字体颜色均为黑色
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        }
        // The dialog can't be closed by back press or by an outside touch, so only cancelLoading
        // dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        loadView = new XPopup.Builder(this).asLoading();
    }

    protected abstract void initView();

    protected abstract void initEvent();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    protected void release() {
    }
    /**
     * This flag is written by the UI thread and reset by the timer thread. It marks the
     * three-second window for the second press.
     */
    private Boolean isQuit = false;

    /**
     * The first call shows a toast and sets the flag, which a Timer clears after 3000 ms. A second
     * call inside that window opens the home screen instead, without finishing this activity.
     */
    public void exit() {
        if (!isQuit) {
            isQuit = true;
            Timer timer = new Timer();
            Toast.makeText(this, "再按一次返回键回到桌面", Toast.LENGTH_SHORT).show();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    isQuit = false;
                }
            }, 3000);
        } else {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        }
    }

    @Override
    public void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoading() {
        // Every call reuses the single dialog, so repeated calls replace the message rather than
        // stacking dialogs.
        progressDialog.setMessage("加载中...");
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void showLoading(CharSequence msg) {
        progressDialog.setMessage(msg);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void cancelLoading() {
        progressDialog.dismiss();
    }

}
