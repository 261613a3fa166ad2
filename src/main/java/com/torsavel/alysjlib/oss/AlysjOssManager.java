package com.torsavel.alysjlib.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.File;

/**
 * Uploads pictures to the library's OSS bucket and signs URLs for them, so a cloud call can be
 * given a picture by URL. All calls block, so they belong on a worker thread.
 */
public class AlysjOssManager {
    private static final String TAG = AlysjOssManager.class.getSimpleName();

    private static final String ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    private static final String ACCESS_SECRET = "YOUR_ACCESS_KEY_SECRET";

    private static final String ENDPOINT = "https://oss-cn-shanghai.aliyuncs.com";
    private static final String BUCKET_NAME = "alysj-oss";

    /**
     * How long a URL from getAuthUrl stays valid, in seconds.
     */
    private static final long AUTH_URL_EXPIRED_SECONDS = 60 * 60;

    private static volatile AlysjOssManager instance;

    private final OSS oss;

    /**
     * The first call builds the client. Only the application context is kept, so no activity is
     * held by the singleton.
     */
    public static AlysjOssManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AlysjOssManager.class) {
                if (instance == null) {
                    instance = new AlysjOssManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    private AlysjOssManager(Context context) {
        ClientConfiguration conf = new ClientConfiguration();
        // 15 s instead of the default 60 s, so a lost connection fails while the user still waits.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        // The endpoint is resolved by the system's DNS only; HTTPDNS would ask a public server.
        conf.setHttpDnsEnable(false);
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_SECRET);
        oss = new OSSClient(context, ENDPOINT, credentialProvider, conf);
    }

    /**
     * Makes a new object key for the picture at path, e.g. "alysj/1700000000000_a.jpg". The time
     * keeps keys unique, so uploads of files with the same name do not overwrite each other.
     */
    public String getUploadImageKey(String path) {
        return "alysj/" + System.currentTimeMillis() + "_" + new File(path).getName();
    }

    /**
     * Uploads the file at path under key and returns when the upload is done. Any failure throws.
     */
    public void uploadFile(String key, String path) throws ClientException, ServiceException {
        PutObjectRequest putObjectRequest = new PutObjectRequest(BUCKET_NAME, key, path);
        oss.putObject(putObjectRequest);
    }

    /**
     * Returns a signed GET URL for key that stays valid for one hour. The object need not be
     * public.
     */
    public String getAuthUrl(String key) throws ClientException {
        return oss.presignConstrainedObjectURL(BUCKET_NAME, key, AUTH_URL_EXPIRED_SECONDS);
    }
}
