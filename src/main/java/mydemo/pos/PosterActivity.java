package mydemo.pos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.r.photoeditora.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import mydemo.activity.JigsawActivity;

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
            Bitmap bitmap = JigsawActivity.decode(paths.get(i), 2 * CELL);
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
     * Saves the poster into the public Pictures folder the way JigsawActivity saves.
     */
    protected void onSave() {
        if (poster == null) {
            return;
        }
        JigsawActivity.save(this, poster, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    private void showMessage(CharSequence message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
