/*
 * Shared presenter base that collects SPHelper preferences, four Retrofit clients from
 * RetrofitManager and a FileManager. It wraps them in feature checks for sign-in, VIP status, ping
 * content, free-use counting, ad settings and per-key locks. Subclasses supply the view lifecycle
 * through takeView, pauseView, resumeView and dropView, plus onActivityResult.
 */
package com.r.photoeditora.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.r.photoeditora.api.RetrofitManager;
import com.r.photoeditora.utils.FileManager;
import com.r.photoeditora.utils.SPHelper;

import retrofit2.Retrofit;

public abstract class BasePresenter<T> {
    protected SPHelper spHelper;
    protected Retrofit mainRetrofit;
    protected Retrofit keyRetrofit;
    protected Retrofit videoRetrofit;
    protected Retrofit wxRetrofit;
    protected Context context;
    protected FileManager fileManager;

    public BasePresenter(Context context) {
        // Only the application context is stored here, while the helpers below still receive the
        // context that was passed in.
        this.context = context.getApplicationContext();
        spHelper = SPHelper.getInstance(context);
        videoRetrofit = RetrofitManager.getInstance(context).getVideoRetrofit();
        mainRetrofit = RetrofitManager.getInstance(context).getMainRetrofit();
        keyRetrofit = RetrofitManager.getInstance(context).getKeyRetrofit();
        wxRetrofit = RetrofitManager.getInstance(context).getWxRetrofit();
        fileManager = FileManager.getInstance(context);
    }


    /**
     * Any non-empty stored token counts as signed in, and a null or empty token counts as signed
     * out.
     */
    public boolean isSignIn() {
        return !TextUtils.isEmpty(spHelper.getToken());
    }

    public boolean isPingOpen() {
        return spHelper.exIsPingOpen();
    }

    public boolean isAlreadyPing() {
        return spHelper.getAlreadyPing();
    }

    public boolean isPayOpen() {
        return spHelper.exIsPayOpen();
    }

    /**
     * VIP means more than zero remaining VIP days, so zero or a negative count is not VIP.
     */
    public boolean isVip() {
        return spHelper.getVipDays() > 0;
    }

    public SPHelper.Ping getPingContent() {
        return spHelper.exGetPingContent();
    }

    public void setAlreadyPing() {
        spHelper.setAlreadyPing(true);
    }

    public boolean isYongjiuVip() {
        return spHelper.getVipType() == 1;
    }

    /**
     * Free uses remain while FileManager's count is below SPHelper's limit. For example, a count
     * of 2 with a limit of 3 allows one more use; useFreeTime then raises the count to 3 and this
     * returns false.
     */
    public boolean hasFreeTime() {
        return fileManager.getFreeCount() < spHelper.exGetFreeTime();
    }

    /**
     * Adds one to the stored count without checking the limit, so whether a use is allowed is
     * decided by hasFreeTime.
     */
    public void useFreeTime() {
        int free = fileManager.getFreeCount();
        free++;
        fileManager.setFreeCount(free);
    }

    public boolean isAdOpen() {
        return spHelper.exIsAdOpen();
    }

    public boolean isAdStyle1() {
        return spHelper.exIsAdStyle1();
    }

    public boolean isAdStyle2() {
        return spHelper.exIsAdStyle2();
    }

    /**
     * A VIP skips ads only when payment is enabled. Otherwise the ad switch alone decides, so a
     * VIP still sees ads when payment is closed and ads are open.
     */
    public boolean isNeedShowAd() {
        if (isPayOpen() && isVip()) return false;
        if (isAdOpen()) return true;
        return false;
    }

    /**
     * Lock state is stored in SPHelper under a string key. unlock and lock write false and true
     * for the same key.
     */
    public boolean isLock(String index) {
        return spHelper.getLock(index);
    }

    public void unlock(String index) {
        spHelper.setLock(index, false);
    }

    public void lock(String index) {
        spHelper.setLock(index, true);
    }

    public abstract void dropView();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void takeView(T view, Bundle savedInstanceState);

    public abstract void pauseView();

    public abstract void resumeView();

    public interface PayCallback {
        void onDoThing();
    }
}
