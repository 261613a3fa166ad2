/*
 * Stores six independent values, each in its own preferences file named after the setting and
 * always under the key "type". Every call opens the file through the given context, so nothing is
 * cached between calls, and each setter commits synchronously and discards commit's result. The
 * boolean getters return false until a value is stored; getChess returns 1.
 */
package com.r.photoeditora.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtil {

    /**
     * The setter and getter must use the same file name and key; changing either string in only
     * one of the pair loses the stored value.
     */
    public static void setAD(Context context, boolean isAds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("AD", Context.MODE_PRIVATE).edit();
        editor.putBoolean("type", isAds);
        editor.commit();
    }

    public static boolean getAD(Context context) {
        SharedPreferences sp = context.getSharedPreferences("AD", Context.MODE_PRIVATE);
        return sp.getBoolean("type", false);
    }

    public static void setChess(Context context, int isChess) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Chess", Context.MODE_PRIVATE).edit();
        editor.putInt("type", isChess);
        editor.commit();
    }

    public static int getChess(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Chess", Context.MODE_PRIVATE);
        return sp.getInt("type", 1);//1 原
    }

    //防攻略 初级
    public static void setChuji(Context context, boolean isChess) {
        // Chuji, Zhongji and Gaoji are separate files, so setting one level leaves the other two
        // at their stored value or false.
        SharedPreferences.Editor editor = context.getSharedPreferences("Chuji", Context.MODE_PRIVATE).edit();
        editor.putBoolean("type", isChess);
        editor.commit();
    }

    public static boolean getChuji(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Chuji", Context.MODE_PRIVATE);
        return sp.getBoolean("type", false);
    }

    //防攻略 中级
    public static void setZhongji(Context context, boolean isChess) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Zhongji", Context.MODE_PRIVATE).edit();
        editor.putBoolean("type", isChess);
        editor.commit();
    }

    public static boolean getZhongji(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Zhongji", Context.MODE_PRIVATE);
        return sp.getBoolean("type", false);
    }

    //防攻略 高级
    public static void setGaoji(Context context, boolean isChess) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Gaoji", Context.MODE_PRIVATE).edit();
        editor.putBoolean("type", isChess);
        editor.commit();
    }

    public static boolean getGaoji(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Gaoji", Context.MODE_PRIVATE);
        return sp.getBoolean("type", false);
    }

    //总开关
    public static void setBanner(Context context, boolean isChess) {
        SharedPreferences.Editor editor = context.getSharedPreferences("Banner", Context.MODE_PRIVATE).edit();
        editor.putBoolean("type", isChess);
        editor.commit();
    }

    /**
     * Like the other flags, this reads false until setBanner has stored something.
     */
    public static boolean getBanner(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Banner", Context.MODE_PRIVATE);
        return sp.getBoolean("type", false);
    }

}
