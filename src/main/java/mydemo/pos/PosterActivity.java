package mydemo.pos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.r.photoeditora.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 拼图
 * Lays 2 to 9 pictures out in one picture, a grid in the given order, shows it and saves it as a
 * JPEG into the public Pictures folder.
 */
public class PosterActivity extends AppCompatActivity {
    /**
     * Side of one square cell, and the white gap around and between cells, in pixels.
     */
    private static final int CELL = 600;
    private static final int GAP = 12;
    private static final int MAX_COUNT = 9;

    private ImageView ivResult;
    /**
     * The finished poster. Null until it is built, and save does nothing before that.
     */
    private Bitmap poster;

    /**
     * Fewer than 2 paths opens nothing. Past the ninth, paths are left out.
     */
    public static void show(Activity activity, ArrayList<String> paths) {
        if (activity == null || paths == null || paths.size() < 2) {
            return;
        }
        Intent intent = new Intent(activity, PosterActivity.class);
        intent.putStringArrayListExtra("paths", paths);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poster);
        findViewById(R.id.iv_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.tv_save).setOnClickListener(v -> onSave());
        ivResult = findViewById(R.id.iv_result);

        ArrayList<String> paths = getIntent().getStringArrayListExtra("paths");
        // Decoding and drawing run on the io scheduler; the result is shown on the main thread.
        Observable.fromCallable(() -> compose(paths))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    poster = bitmap;
                    ivResult.setImageBitmap(bitmap);
                }, e -> showMessage("图片加载失败 " + e.getMessage()));
    }

    /**
     * ceil(sqrt(n)) columns, filled row by row: 2 pictures give 2 x 1, 3 or 4 give 2 x 2, 5 to 9
     * give 3 x 2 or 3 x 3. Each picture is scaled to cover its square cell and cropped to it about
     * its centre; cells left over stay white.
     */
    private Bitmap compose(ArrayList<String> paths) throws IOException {
        if (paths == null || paths.size() < 2) {
            throw new FileNotFoundException("至少需要两张图片");
        }
        int n = Math.min(paths.size(), MAX_COUNT);
        int cols = (int) Math.ceil(Math.sqrt(n));
        int rows = (n + cols - 1) / cols;
        Bitmap out = Bitmap.createBitmap(cols * CELL + (cols + 1) * GAP, rows * CELL + (rows + 1) * GAP, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 0; i < n; i++) {
            Bitmap bitmap = decode(paths.get(i));
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = (bitmap.getWidth() - side) / 2;
            int y = (bitmap.getHeight() - side) / 2;
            int left = GAP + (i % cols) * (CELL + GAP);
            int top = GAP + (i / cols) * (CELL + GAP);
            canvas.drawBitmap(bitmap, new Rect(x, y, x + side, y + side), new Rect(left, top, left + CELL, top + CELL), paint);
            bitmap.recycle();
        }
        return out;
    }

    /**
     * Decodes at the largest power-of-two sample size that keeps the shorter side at CELL or more,
     * then turns the picture upright by its EXIF orientation. A picture that cannot be read throws.
     */
    private Bitmap decode(String path) throws IOException {
        if (TextUtils.isEmpty(path)) {
            throw new FileNotFoundException("没有图片路径");
        }
        Uri uri = path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= CELL) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("无法解码 " + path);
        }
        int degrees;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            degrees = new ExifInterface(in).getRotationDegrees();
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Same as JigsawActivity's save: the io scheduler writes current millis + ".jpg" into the
     * public Pictures folder and asks the media scanner to index it.
     */
    protected void onSave() {
        if (poster == null) {
            return;
        }
        Bitmap bitmap = poster;
        Observable.fromCallable(() -> {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!dir.exists() || !dir.isDirectory()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, System.currentTimeMillis() + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                            throw new IOException("保存失败");
                        }
                    }
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    return file.getAbsolutePath();
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(path -> showMessage("保存成功 " + path), e -> showMessage(e.getMessage()));
    }

    private void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
