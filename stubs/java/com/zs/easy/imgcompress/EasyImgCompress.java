// Stand-in for EasyImgCompress (com.zs.easy.imgcompress), which no registry serves. Only the
// members this project calls, written from its callers.
package com.zs.easy.imgcompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.zs.easy.imgcompress.listener.OnCompressSinglePicListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Compresses one picture into a JPEG in the app's cache:
 * {@code withSinglePic(ctx, path).maxPx(..).unCompressMinPx(..).maxSize(..)
 * .setOnCompressSinglePicListener(..).start()}.
 */
public final class EasyImgCompress {
    private static final String CACHE_DIR = "easy_img_compress";
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "EasyImgCompress");
        t.setDaemon(true);
        return t;
    });

    private EasyImgCompress() {
    }

    public static SinglePicBuilder withSinglePic(Context context, String path) {
        return new SinglePicBuilder(context, path);
    }

    public static final class SinglePicBuilder {
        private final Context context;
        private final String path;
        private int maxPx = 1200;
        private int unCompressMinPx = 1000;
        private int maxSizeKb = 200;
        private OnCompressSinglePicListener listener;

        SinglePicBuilder(Context context, String path) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.path = path;
        }

        /** The longer side is scaled down to this many pixels (0 or less: never scaled). */
        public SinglePicBuilder maxPx(int maxPx) {
            this.maxPx = maxPx;
            return this;
        }

        /** A picture whose longer side is under this many pixels is never scaled. */
        public SinglePicBuilder unCompressMinPx(int unCompressMinPx) {
            this.unCompressMinPx = unCompressMinPx;
            return this;
        }

        /** The JPEG's largest size in KB (0 or less: any size). */
        public SinglePicBuilder maxSize(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        public SinglePicBuilder setOnCompressSinglePicListener(OnCompressSinglePicListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Answers onStart, then does the work on a background thread and answers onSuccess with
         * the new JPEG or onError with a message; all answers on the main thread.
         */
        public void start() {
            final Handler main = new Handler(Looper.getMainLooper());
            final OnCompressSinglePicListener l = listener;
            main.post(() -> {
                if (l != null) {
                    l.onStart();
                }
            });
            WORKER.execute(() -> {
                File out;
                try {
                    out = compress();
                } catch (Exception | OutOfMemoryError e) {
                    final String message = e.getMessage() != null ? e.getMessage() : e.toString();
                    main.post(() -> {
                        if (l != null) {
                            l.onError(message);
                        }
                    });
                    return;
                }
                final File result = out;
                main.post(() -> {
                    if (l != null) {
                        l.onSuccess(result);
                    }
                });
            });
        }

        private File compress() throws IOException {
            if (path == null || path.isEmpty()) {
                throw new IOException("no picture path given");
            }
            File source = new File(path);
            if (!source.isFile()) {
                throw new IOException("picture not found: " + path);
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(source, bounds);
            int width = bounds.outWidth;
            int height = bounds.outHeight;
            if (width <= 0 || height <= 0) {
                throw new IOException("not a picture that can be decoded: " + path);
            }
            int longer = Math.max(width, height);
            int targetW = width;
            int targetH = height;
            if (maxPx > 0 && longer >= unCompressMinPx && longer > maxPx) {
                double scale = (double) maxPx / longer;
                targetW = Math.max(1, (int) Math.round(width * scale));
                targetH = Math.max(1, (int) Math.round(height * scale));
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (width / (decode.inSampleSize * 2) >= targetW && height / (decode.inSampleSize * 2) >= targetH) {
                decode.inSampleSize *= 2;
            }
            Bitmap bitmap = decode(source, decode);
            if (bitmap == null) {
                throw new IOException("not a picture that can be decoded: " + path);
            }
            if (bitmap.getWidth() != targetW || bitmap.getHeight() != targetH) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            // The highest quality (90 down to 10) that fits maxSize; the lowest when none does.
            byte[] jpeg = null;
            for (int quality = 90; quality >= 10 && jpeg == null; quality -= 10) {
                byte[] bytes = encode(bitmap, quality);
                if (maxSizeKb <= 0 || bytes.length <= maxSizeKb * 1024L || quality == 10) {
                    jpeg = bytes;
                }
            }
            bitmap.recycle();

            File dir = new File(context.getCacheDir(), CACHE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            String name = source.getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
            File out = File.createTempFile(name + "_compressed_", ".jpg", dir);
            try (FileOutputStream os = new FileOutputStream(out)) {
                os.write(jpeg);
            }
            return out;
        }

        private static byte[] encode(Bitmap bitmap, int quality) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            return bytes.toByteArray();
        }

        private static Bitmap decode(File file, BitmapFactory.Options options) throws IOException {
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        }
    }
}
