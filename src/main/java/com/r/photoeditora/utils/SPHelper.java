/*
 * Keeps app settings in the private "Config" SharedPreferences file behind one process-wide
 * instance made by getInstance. Every setter puts one key through the single shared editor and
 * commits at once, returning whether the write succeeded; every getter reads its key with a fixed
 * default. The ex-prefixed methods derive values from stored strings: the ad checks compare
 * against "1", exGetFreeTime and exIsPayOpen parse what their setters saved, and the rating dialog
 * methods read one JSON document stored by setPing. setLock and getLock take caller-chosen keys in
 * the same file as the named keys.
 */
package com.r.photoeditora.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferences管理类
 */
public class SPHelper {
    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a reference to
     * a half-built object.
     */
    private static volatile SPHelper instance;
    private static final String TAG = SPHelper.class.getSimpleName();
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    // Keys
    private static final String KEY_LAST_BOOK = "last_book_id";//上一次读取的书籍id
    private static final String KEY_USER_ID = "user_id";//用户id
    private static final String KEY_AD_STYLE = "ad_style";//广告样式
    private static final String KEY_NOAD_VER = "noad_ver";// 广告上架不通过
    private static final String KEY_KEFU_QQ = "kefu_qq";// 客服
    private static final String KEY_XIAQI = "xiaqi";// 下期后面预告
    private static final String KEY_SHICHANG = "shichang";//使用时长
    private static final String KEY_DAKA_COUNT = "daka_count";// 打卡获得金币
    private static final String KEY_NOAD = "noad";//是否彻底关闭广告
    private static final String KEY_SHARE_ID = "share_id";//共享id
    private static final String KEY_NAME = "name";// 用户名
    private static final String KEY_HEADER = "header";
    private static final String KEY_ALREADY_GUIDE = "already_guide";// 首页提示
    private static final String KEY_ALREADY_PING = "already_ping";// 评价弹窗
    private static final String KEY_ALREADY_COUPON = "already_coupon";// 领取盲盒
    private static final String KEY_TOKEN = "token";// 登录token
    private static final String KEY_PHONE = "phone";// 登录phone
    private static final String KEY_VIP_DAYS = "vip_days";// vip
    private static final String KEY_VIP_TYPE = "vip_type";// vip
    private static final String KEY_PING = "ping";// 评论弹窗
    private static final String KEY_PAY = "pay";// 支付是否开启
    private static final String KEY_FREETIME = "freetime";// 免费结束时间

    /**
     * The first call wins and later calls ignore their context. The application context is kept
     * instead of the argument, so an Activity passed in is not held for the life of the process.
     */
    public static SPHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (SPHelper.class) {
                if (instance == null)
                    instance = new SPHelper(context.getApplicationContext());
            }
        }

        return instance;
    }

    /**
     * The editor is created once and reused by every setter; commit writes synchronously on the
     * calling thread.
     */
    private SPHelper(Context context) {
        sharedPreferences = context.getSharedPreferences("Config",
                Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }


    public boolean setXiaQi(String status) {
        editor.putString(KEY_XIAQI, status);
        return editor.commit();
    }

    public String getXiaQi() {
        return sharedPreferences.getString(KEY_XIAQI, "0");
    }

    /**
     * True unless the stored value is exactly "1"; with nothing stored, the default "0" makes it
     * true.
     */
    public boolean openXiaqi() {
        return !getXiaQi().equals("1") && !getXiaQi().equals("1");
    }

    public boolean setDakaCount(int count) {
        editor.putInt(KEY_DAKA_COUNT, count);
        return editor.commit();
    }

    public int getDakaCount() {
        return sharedPreferences.getInt(KEY_DAKA_COUNT, 0);
    }

    public boolean setShichang(long time) {
        editor.putLong(KEY_SHICHANG, time);
        return editor.commit();
    }

    public long getShichang() {
        return sharedPreferences.getLong(KEY_SHICHANG, 0);
    }

    public boolean setLastBookId(int id) {
        editor.putInt(KEY_LAST_BOOK, id);
        return editor.commit();
    }

    public int getLastBookId() {
        return sharedPreferences.getInt(KEY_LAST_BOOK, 1);
    }


    public boolean setShareId(String id) {
        editor.putString(KEY_SHARE_ID, id);
        return editor.commit();
    }

    public String getShareId() {
        return sharedPreferences.getString(KEY_SHARE_ID, "");
    }


    public boolean setUserId(int id) {
        editor.putInt(KEY_USER_ID, id);
        return editor.commit();
    }

    public boolean setNoAd(String id) {
        editor.putString(KEY_NOAD, id);
        return editor.commit();
    }

    public String getNoAd() {
        return sharedPreferences.getString(KEY_NOAD, "0");
    }

    public boolean setAdStyle(String id) {
        editor.putString(KEY_AD_STYLE, id);
        return editor.commit();
    }


    public String getAdStyle() {
        return sharedPreferences.getString(KEY_AD_STYLE, "0");
    }

    public boolean setNoAdVer(String id) {
        editor.putString(KEY_NOAD_VER, id);
        return editor.commit();
    }

    public String getNoAdVer() {
        return sharedPreferences.getString(KEY_NOAD_VER, "0");
    }

    /**
     * Any style other than "1" or "2", including the default "0", makes both style checks false.
     */
    public boolean exIsAdStyle1() {
        return getAdStyle().equals("1");
    }
    public boolean exIsAdStyle2() {
        return getAdStyle().equals("2");
    }
    // true 广告开，则为 true
    public boolean exIsAdOpen() {
        // Both switches default to "0", so this returns true on a fresh install and false once
        // either one holds "1".
        return !getNoAd().equals("1") && !getNoAdVer().equals("1") ;
    }



    public int getUserId() {
        // Returns -1 when no user id has been stored.
        return sharedPreferences.getInt(KEY_USER_ID, -1);
    }


    public boolean setName(String id) {
        editor.putString(KEY_NAME, id);
        return editor.commit();
    }

    public String getName() {
        return sharedPreferences.getString(KEY_NAME, "");
    }

    public boolean setHeader(String id) {
        editor.putString(KEY_HEADER, id);
        return editor.commit();
    }

    public String getHeader() {
        return sharedPreferences.getString(KEY_HEADER, "");
    }

    public boolean setAlreadyGuide(boolean id) {
        editor.putBoolean(KEY_ALREADY_GUIDE, id);
        return editor.commit();
    }

    public boolean getAlreadyGuide() {
        return sharedPreferences.getBoolean(KEY_ALREADY_GUIDE, false);
    }

    public boolean setAlreadyPing(boolean id) {
        editor.putBoolean(KEY_ALREADY_PING, id);
        return editor.commit();
    }

    public boolean getAlreadyPing() {
        return sharedPreferences.getBoolean(KEY_ALREADY_PING, false);
    }

    public boolean setToken(String id) {
        editor.putString(KEY_TOKEN, id);
        return editor.commit();
    }

    public String getToken() {
        return sharedPreferences.getString(KEY_TOKEN, "");
    }


    public boolean setPhone(String id) {
        editor.putString(KEY_PHONE, id);
        return editor.commit();
    }

    public String getPhone() {
        return sharedPreferences.getString(KEY_PHONE, "");
    }


    public boolean setVipDays(int id) {
        editor.putInt(KEY_VIP_DAYS, id);
        return editor.commit();
    }

    public int getVipDays() {
        return sharedPreferences.getInt(KEY_VIP_DAYS, -1);
    }

    public boolean setVipType(int id) {
        editor.putInt(KEY_VIP_TYPE, id);
        return editor.commit();
    }

    public int getVipType() {
        return sharedPreferences.getInt(KEY_VIP_TYPE, 0);
    }


    // ping 弹窗内容
    public boolean setPing(String id) {
        editor.putString(KEY_PING, id);
        return editor.commit();
    }

    public String getPing() {
        // There is no default, so this is null until setPing runs; both JSON readers below parse
        // it inside try blocks.
        return sharedPreferences.getString(KEY_PING, null);
    }

    public boolean setPay(String id) {
        editor.putString(KEY_PAY, id);
        return editor.commit();
    }

    public String getPay() {
        // Also null until setPay runs; exIsPayOpen turns that into false.
        return sharedPreferences.getString(KEY_PAY, null);
    }

    public boolean setFreeTime(String id) {
        editor.putString(KEY_FREETIME, id);
        return editor.commit();
    }

    public String getFreeTime() {
        return sharedPreferences.getString(KEY_FREETIME, null);
    }

    public boolean setKefuQQ(String id) {
        editor.putString(KEY_KEFU_QQ, id);
        return editor.commit();
    }

    public String getKefuQQ() {
        return sharedPreferences.getString(KEY_KEFU_QQ, "123456789");
    }

    /**
     * Integer.parseInt throws NumberFormatException for both null and non-numeric text, so an
     * unset value or "abc" gives 0, while "15" gives 15.
     */
    public int exGetFreeTime() {
        try {
            return Integer.parseInt(getFreeTime());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * An unset value makes getPay() return null, so equals throws a NullPointerException that the
     * catch turns into false. Only the exact string "1" returns true.
     */
    public boolean exIsPayOpen() {
        try {
            return getPay().equals("1");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 评论弹窗是否开启：data 中 id 为 8 的项 open 为 1 时开启
    public boolean exIsPingOpen() {
        try {
            JSONArray jsonArray = new JSONObject(getPing()).getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                // "open" is read before the id test; an entry without it reads as 0, so it does
                // not stop the scan.
                int status = jsonObject.optInt("open");
                if (id == 8) {
                    return status == 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The field initializers are the placeholder texts returned whenever the stored JSON cannot
     * supply all four strings.
     */
    public static class Ping{
        public String title = "标题";
        public String msg = "内容";
        public String  left = "左";
        public String right = "右";
    }

    /**
     * Fills title, msg, left and right from msg1 to msg4 of the first entry with id 8. If any of
     * those keys is missing, getString throws, and the half-filled object is dropped in favour of
     * a fresh default Ping.
     */
    public Ping exGetPingContent() {
        try {
            JSONArray jsonArray = new JSONObject(getPing()).getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                int id = jsonObject.getInt("id");
                if (id == 8) {
                    Ping ping = new Ping();
                    ping.title = jsonObject.getString("msg1");
                    ping.msg = jsonObject.getString("msg2");
                    ping.left = jsonObject.getString("msg3");
                    ping.right = jsonObject.getString("msg4");
                    return ping;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Ping();
    }

    // 关卡锁
    public boolean setLock(String key,boolean id){
        editor.putBoolean(key, id);
        return editor.commit();
    }

    /**
     * An unknown key reads as true, so a lock holds until setLock stores false for it. The keys
     * share the Config file, so a key equal to one of the constants above would read and overwrite
     * that setting.
     */
    public boolean getLock(String key) {
        return sharedPreferences.getBoolean(key, true);
    }

    public boolean setAlreadyCoupon(boolean id) {
        editor.putBoolean(KEY_ALREADY_COUPON, id);
        return editor.commit();
    }

    public boolean getAlreadyCoupon() {
        return sharedPreferences.getBoolean(KEY_ALREADY_COUPON, false);
    }

}
