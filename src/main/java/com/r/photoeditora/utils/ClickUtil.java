package com.r.photoeditora.utils;

import android.os.SystemClock;

/**
 * 防止重复点击
 */
public class ClickUtil {
    // 两次点击之间至少间隔 1000 毫秒
    private static final int MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Time of the last accepted click on SystemClock.elapsedRealtime, 0 before the first one.
     */
    private static long lastClickTime = 0;

    /**
     * True when the click may go ahead, i.e. it is not too soon after the last accepted click. For
     * example clicks at 0 ms, 400 ms and 1200 ms give true, false, true: a refused click does not
     * move the mark. The first click always passes, and so does a click after the clock went back
     * (a clock that is reset, as in tests).
     */
    public static boolean isClickAllowed() {
        boolean flag = false;
        long curClickTime = SystemClock.elapsedRealtime();
        if (lastClickTime == 0 || curClickTime < lastClickTime
                || curClickTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            flag = true;
            lastClickTime = curClickTime;
        }
        return flag;
    }
}
