/*
 * Provides what FgktHelper needs for each request: a client Config built from fixed access-key
 * credentials and region plus a caller-given endpoint, and an RxJava Observer that hands stream
 * events to an AlysjCallback.
 */
package com.torsavel.alysjlib.data;

import com.aliyun.tearpc.models.Config;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class AlysjDataUtil {
    private static final String TAG = AlysjDataUtil.class.getSimpleName();

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_SECRET = "YOUR_ACCESS_KEY_SECRET";

    /**
     * Returns a new Config on each call; only the endpoint varies between callers.
     */
    public static Config getConfig(String endpoint) {
        Config config = new Config();
        config.accessKeyId = ACCESS_KEY_ID;
        config.accessKeySecret = ACCESS_SECRET;
        config.type = "access_key";
        config.regionId = "cn-shanghai";
        config.endpoint = endpoint;
        return config;
    }

    /**
     * Subscription calls onStart, each emitted String goes to onSucceed, and an error passes only
     * its message, which may be null, to onFailed.
     */
    public static Observer<String> getObserver(AlysjCallback callback) {
        return new Observer<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                callback.onStart();
            }

            @Override
            public void onNext(String s) {
                callback.onSucceed(s);
            }

            @Override
            public void onError(Throwable throwable) {
                callback.onFailed(throwable.getMessage());
            }

            // Completion is not forwarded; for a one-item stream onSucceed already marks the end.
            @Override
            public void onComplete() {

            }
        };
    }


}
