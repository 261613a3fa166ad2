// Stand-in for PictureSelector v2 (com.luck.picture.lib), which no registry serves. Only the
// members this project calls, written from its callers.
package com.luck.picture.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Entry point of the picker. {@code create(..).openGallery(..)...forResult(code)} hands on to the
 * system's picker (and camera, when asked); the caller's onActivityResult then passes the result
 * Intent to {@link #obtainMultipleResult(Intent)}, which returns readable local files.
 *
 * <p>One picker is open at a time: the last request's limits and camera file are kept here.
 */
public final class PictureSelector {
    private static final String TAG = "PictureSelector";
    /** Folder in the app's cache for camera output and copies of picked content. */
    static final String CACHE_DIR = "picture_selector";

    private static volatile Context appContext;
    private static volatile Request lastRequest;

    private final Activity activity;
    private final Fragment fragment;

    private PictureSelector(Activity activity, Fragment fragment, Context context) {
        this.activity = activity;
        this.fragment = fragment;
        appContext = context.getApplicationContext();
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null, activity);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(null, fragment, fragment.requireContext());
    }

    /** Starts a request for pictures ({@code PictureMimeType.ofImage()}) or videos ({@code ofVideo()}). */
    public PictureSelectionModel openGallery(int mimeType) {
        return new PictureSelectionModel(this, mimeType);
    }

    Context context() {
        return appContext;
    }

    void startForResult(Intent intent, int requestCode, Request request) {
        lastRequest = request;
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no picker to handle " + intent, e);
        }
    }

    /** The settings of the request in flight, used to check and complete its result. */
    static final class Request {
        final boolean video;
        final int selectionMode;
        final int minSelectNum;
        final int maxSelectNum;
        final File cameraFile;
        final Uri cameraUri;

        Request(boolean video, int selectionMode, int minSelectNum, int maxSelectNum, File cameraFile, Uri cameraUri) {
            this.video = video;
            this.selectionMode = selectionMode;
            this.minSelectNum = minSelectNum;
            this.maxSelectNum = maxSelectNum;
            this.cameraFile = cameraFile;
            this.cameraUri = cameraUri;
        }
    }

    /**
     * Turns the picker's result into local files: the Intent's clip data items, else its data
     * uri, else (no uri at all, as the camera answers) the camera file of the last request when
     * the camera wrote it. A file:// uri or plain path is used as it is; other content is copied
     * into the app's cache. In single mode only the first item is kept. A null or empty result,
     * or a count outside the request's minSelectNum..maxSelectNum, gives an empty list.
     */
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        List<LocalMedia> result = new ArrayList<>();
        Request request = lastRequest;
        List<Uri> uris = new ArrayList<>();
        if (data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        uris.add(uri);
                    }
                }
            }
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty() && request != null && request.cameraFile != null
                && request.cameraFile.isFile() && request.cameraFile.length() > 0) {
            uris.add(Uri.fromFile(request.cameraFile));
        }
        if (uris.isEmpty()) {
            return result;
        }
        int min = request == null ? 0 : request.minSelectNum;
        int max = request == null ? Integer.MAX_VALUE : request.maxSelectNum;
        if (request != null && request.selectionMode == PictureConfig.SINGLE) {
            uris = uris.subList(0, 1);
        }
        if (uris.size() > max) {
            return result;
        }
        for (int i = 0; i < uris.size(); i++) {
            String path = toLocalPath(uris.get(i), i, request);
            if (path != null) {
                result.add(new LocalMedia(path));
            }
        }
        if (result.size() < min) {
            result.clear();
        }
        return result;
    }

    private static String toLocalPath(Uri uri, int index, Request request) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (request != null && uri.equals(request.cameraUri) && request.cameraFile.isFile()) {
            return request.cameraFile.getAbsolutePath();
        }
        Context context = appContext;
        ContentResolver resolver = context.getContentResolver();
        File dir = new File(context.getCacheDir(), CACHE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return null;
        }
        String defaultExtension = request != null && request.video ? "mp4" : "jpg";
        File out = null;
        try (InputStream in = resolver.openInputStream(uri)) {
            out = File.createTempFile("pick_" + index + "_", "." + defaultExtension, dir);
            if (in == null) {
                throw new IOException("no stream");
            }
            try (OutputStream os = new FileOutputStream(out)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    os.write(buffer, 0, n);
                }
            }
            return out.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot copy " + uri, e);
            if (out != null) {
                out.delete();
            }
            return null;
        }
    }
}
