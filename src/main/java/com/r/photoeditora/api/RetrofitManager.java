package com.r.photoeditora.api;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Process-wide Retrofit instances, one per server. All four share one OkHttpClient, so they share
 * its connection pool and its cache. Services: KeyNetService on the key server, VideoNetService on
 * the video server.
 */
public class RetrofitManager {
    // No real host is known, so every base URL is on the reserved ".example" domain, like the
    // policy pages in WebActivity. Retrofit requires each base URL to end with "/".
    public static final String MAIN_BASE_URL = "https://api.photoeditora.example/";
    public static final String KEY_BASE_URL = "https://key.photoeditora.example/";
    public static final String VIDEO_BASE_URL = "https://video.photoeditora.example/";
    public static final String WX_BASE_URL = "https://wx.photoeditora.example/";

    private static volatile RetrofitManager instance;

    private Retrofit mainRetrofit;
    private Retrofit keyRetrofit;
    private Retrofit videoRetrofit;
    private Retrofit wxRetrofit;

    /**
     * Double-checked locking on a volatile field, as in FileManager. The context of the first call
     * decides the cache folder; later contexts are ignored.
     */
    public static RetrofitManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RetrofitManager.class) {
                if (instance == null) {
                    instance = new RetrofitManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private RetrofitManager(Context context) {
        // 10 MB of HTTP cache in the app's cache folder. Nothing is written until a response is
        // cached.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .cache(new Cache(new File(context.getCacheDir(), "http"), 10 * 1024 * 1024))
                .build();
        mainRetrofit = create(client, MAIN_BASE_URL);
        keyRetrofit = create(client, KEY_BASE_URL);
        videoRetrofit = create(client, VIDEO_BASE_URL);
        wxRetrofit = create(client, WX_BASE_URL);
    }

    /**
     * Gson bodies, and calls returned as RxJava 2 Observables that run where the caller subscribes
     * them.
     */
    private static Retrofit create(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public Retrofit getMainRetrofit() {
        return mainRetrofit;
    }

    public Retrofit getKeyRetrofit() {
        return keyRetrofit;
    }

    public Retrofit getVideoRetrofit() {
        return videoRetrofit;
    }

    public Retrofit getWxRetrofit() {
        return wxRetrofit;
    }
}
