package mydemo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.r.photoeditora.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 相框
 * Shows the picture inside frame "1" to "15" and saves the framed picture as a JPEG. Each frame is
 * a plain placeholder: a solid border of the frame's own colour drawn around the photo, so no
 * pixel of the photo is covered.
 */
public class JigsawActivity extends AppCompatActivity {
    /**
     * Border colours of frames "1" to "15", in order.
     */
    private static final int[] FRAME_COLORS = {
            0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047, 0xFF00ACC1,
            0xFF1E88E5, 0xFF3949AB, 0xFF8E24AA, 0xFFD81B60, 0xFF6D4C41,
            0xFF757575, 0xFF000000, 0xFFFFFFFF, 0xFF00897B, 0xFFC0CA33};
    /**
     * The photo is decoded at most this many pixels on its longer side.
     */
    private static final int MAX_SIDE = 2048;

    private ImageView ivResult;
    private String saveDirPath;
    /**
     * The framed picture. Null until it is built, and save does nothing before that.
     */
    private Bitmap framed;

    /**
     * imagePath is a file path. A null saveDirPath saves into the
     * public Pictures folder. frame is "1" to "15"; anything else shows frame "1".
     */
    public static void start(Context context, String imagePath, String saveDirPath, String frame) {
        Intent intent = new Intent(context, JigsawActivity.class);
        intent.putExtra("image_path", imagePath);
        intent.putExtra("save_dir_path", saveDirPath);
        intent.putExtra("frame", frame);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jigsaw);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave());
        ivResult = findViewById(R.id.iv_result);

        saveDirPath = getIntent().getStringExtra("save_dir_path");
        String imagePath = getIntent().getStringExtra("image_path");
        int color = FRAME_COLORS[frameIndex(getIntent().getStringExtra("frame"))];
        // Decoding and drawing run on the io scheduler; the result is shown on the main thread.
        Observable.fromCallable(() -> frame(decode(imagePath, MAX_SIDE), color))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    framed = bitmap;
                    ivResult.setImageBitmap(bitmap);
                }, e -> showMessage("图片加载失败 " + e.getMessage()));
    }

    /**
     * "1" gives 0 and "15" gives 14. A larger number wraps round, e.g. "16" gives 0; a missing,
     * non-numeric or non-positive value gives 0.
     */
    private static int frameIndex(String frame) {
        try {
            int index = (Integer.parseInt(frame) - 1) % FRAME_COLORS.length;
            return Math.max(index, 0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A canvas of (w + 2b) x (h + 2b) filled with the frame colour, with the photo drawn in the
     * middle. The border b is a twentieth of the longer side, at least 8 px: a 1000 x 800 photo
     * gives a 1100 x 900 picture.
     */
    private static Bitmap frame(Bitmap photo, int color) {
        int b = Math.max(8, Math.max(photo.getWidth(), photo.getHeight()) / 20);
        Bitmap out = Bitmap.createBitmap(photo.getWidth() + 2 * b, photo.getHeight() + 2 * b, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(color);
        canvas.drawBitmap(photo, b, b, null);
        photo.recycle();
        return out;
    }

    /**
     * Decodes at a power-of-two sample size that brings the longer side to maxSide or less. A
     * picture that cannot be read throws.
     */
    public static Bitmap decode(String path, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("无法解码 " + path);
        }
        return bitmap;
    }

    /**
     * Saves the framed picture into saveDirPath, or the public Pictures folder when none was given.
     */
    protected void onSave() {
        if (framed == null) {
            return;
        }
        // The fallback is stored in saveDirPath, so later saves go to the same folder.
        if (TextUtils.isEmpty(saveDirPath)) {
            saveDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        }
        save(this, framed, saveDirPath);
    }

    /**
     * Writes bitmap on the io scheduler into dirPath as current millis + ".jpg", asks the media
     * scanner to index it and toasts the saved path, or the error.
     */
    public static void save(Context context, Bitmap bitmap, String dirPath) {
        Observable.fromCallable(() -> {
                    File dir = new File(dirPath);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            throw new IOException("保存失败");
                        }
                    }
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    return file.getAbsolutePath();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> Toast.makeText(context, "保存成功 " + path, Toast.LENGTH_SHORT).show(),
                        e -> Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show());
    }

    private void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
