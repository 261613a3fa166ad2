/*
 * Checks that each home screen entry opens the system picker with the right request, and that the
 * pictures it answers start the right screen with the right extras. Frame entries, from the home
 * row and from the more-frames grid, open the jigsaw screen with a frame number counted from one.
 * The puzzle button takes several pictures and opens the poster screen. The editor buttons open
 * the face editors, two of them the same beautify screen in different modes. The jigsaw and poster
 * screens are then built, and their saved or shown output is checked by sampling pixels; picker
 * replies go through reply, which checks the request before answering it.
 */
package com.r.photoeditora;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.r.photoeditora.activity.MainActivity;
import com.r.photoeditora.activity.MorexkActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlljActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmxActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmyActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmzActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

import mydemo.activity.JigsawActivity;
import mydemo.pos.PosterActivity;

import static com.r.photoeditora.TestSupport.photo;
import static com.r.photoeditora.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Home entries -> picker -> the screen the picked pictures open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickerFlowTest {
    /**
     * A fresh folder per test for the photos answered to the picker.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Row item 4 is the fifth frame, so the jigsaw gets frame "5": the extra counts from one while
     * the adapter counts from zero.
     */
    @Test
    public void homeFrameItemOpensJigsawThatSavesPhotoInFrame() throws Exception {
        Activity home = launch();
        File face = photo(tmp.getRoot(), "face.jpg", 400, 300);
        RecyclerView row = home.findViewById(R.id.fgxk);
        assertEquals(6, row.getAdapter().getItemCount());
        clickItem(row, 4);
        // A single picture answers a non-multiple request, and the started Intent must carry its
        // path.
        Intent jigsaw = answer(home, false, file(face));
        assertStarted(jigsaw, JigsawActivity.class, face.getPath());
        assertEquals("5", jigsaw.getStringExtra("frame"));

        Activity j = Robolectric.buildActivity(JigsawActivity.class, jigsaw).setup().get();
        waitUntil(() -> ((ImageView) j.findViewById(R.id.iv_result)).getDrawable() != null);
        Bitmap saved = save(j);
        Bitmap src = BitmapFactory.decodeFile(face.getPath());
        // The saved picture is larger than the 400 x 300 photo on both sides, the room the frame
        // adds around it.
        assertTrue(saved.getWidth() > 400 && saved.getHeight() > 300);
        // The photo's centre, (200, 150), lands on the saved picture's centre.
        assertColor(src.getPixel(200, 150), saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
        // Two pixels in from the corner the frame colour shows, and it is not the photo's own
        // colour at that spot.
        assertColor(0xFF00ACC1, saved.getPixel(2, 2));
        assertFalse(near(src.getPixel(2, 2), saved.getPixel(2, 2)));
    }

    @Test
    public void moreFrameItemOpensJigsawShowingPhotoInItsFrame() throws Exception {
        Activity home = launch();
        home.findViewById(R.id.xkmore).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(MorexkActivity.class.getName(), more.getComponent().getClassName());
        Activity m = Robolectric.buildActivity(MorexkActivity.class, more).setup().get();
        RecyclerView grid = m.findViewById(R.id.more_xk);
        // The more-frames grid lists 15 frames; position 10 becomes frame "11".
        assertEquals(15, grid.getAdapter().getItemCount());
        File face = photo(tmp.getRoot(), "more.jpg", 300, 300);
        clickItem(grid, 10);
        // The picker is answered on the more-frames screen, which started the request, not on
        // home.
        Intent jigsaw = answer(m, false, file(face));
        assertStarted(jigsaw, JigsawActivity.class, face.getPath());
        assertEquals("11", jigsaw.getStringExtra("frame"));

        Activity j = Robolectric.buildActivity(JigsawActivity.class, jigsaw).setup().get();
        ImageView iv = j.findViewById(R.id.iv_result);
        waitUntil(() -> iv.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The photo's centre pixel (150, 150) appears at the centre of the shown picture.
        assertColor(BitmapFactory.decodeFile(face.getPath()).getPixel(150, 150), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Three pixels in from the bottom right corner the frame's grey border shows on screen.
        assertColor(0xFF757575, shown.getPixel(shown.getWidth() - 3, shown.getHeight() - 3));
    }

    @Test
    public void posterOfThreePicturesHoldsAllThreeInOrder() throws Exception {
        Activity home = launch();
        // Three solid pictures let each cell of the poster be told apart by colour alone.
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        Uri[] uris = new Uri[3];
        for (int i = 0; i < 3; i++) uris[i] = file(solid("p" + i + ".jpg", colors[i]));
        home.findViewById(R.id.pintu).performClick();
        // Several pictures come back as ClipData on a multiple-choice request.
        Intent poster = answer(home, true, uris);
        assertEquals(PosterActivity.class.getName(), poster.getComponent().getClassName());
        // The paths list keeps the order in which the pictures were picked.
        assertEquals(Arrays.asList(uris[0].getPath(), uris[1].getPath(), uris[2].getPath()), poster.getStringArrayListExtra("paths"));

        Activity p = Robolectric.buildActivity(PosterActivity.class, poster).setup().get();
        waitUntil(() -> ((ImageView) p.findViewById(R.id.iv_result)).getDrawable() != null);
        Bitmap saved = save(p);
        // Sampling each quadrant's centre: the three pictures fill top left, top right and bottom
        // left in order, and the empty fourth cell stays white.
        int w = saved.getWidth(), h = saved.getHeight();
        assertColor(Color.RED, saved.getPixel(w / 4, h / 4));
        assertColor(Color.GREEN, saved.getPixel(3 * w / 4, h / 4));
        assertColor(Color.BLUE, saved.getPixel(w / 4, 3 * h / 4));
        assertColor(Color.WHITE, saved.getPixel(3 * w / 4, 3 * h / 4));
    }

    /**
     * Three replies that must start nothing: a single picture where several are needed, a cancel,
     * and a cancel that still carries data.
     */
    @Test
    public void onePictureOrCancelOpensNothing() throws Exception {
        Activity home = launch();
        Uri one = file(solid("one.jpg", Color.RED));
        home.findViewById(R.id.pintu).performClick();
        assertNull(answer(home, true, one));
        home.findViewById(R.id.pintu).performClick();
        assertNull(reply(home, true, Activity.RESULT_CANCELED, null));
        clickItem(home.findViewById(R.id.fgxk), 0);
        // RESULT_CANCELED with a data Uri attached shows that the result code alone decides.
        assertNull(reply(home, false, Activity.RESULT_CANCELED, new Intent().setData(one)));
    }

    /**
     * meiyan and meihua open the same beautify screen, told apart by the yangshi extra "1" or "2";
     * the other three carry none.
     */
    @Test
    public void editorEntriesSevenToElevenOpenTheirScreensWithThePickedPicture() throws Exception {
        Activity home = launch();
        int[] buttons = {R.id.meizhuang, R.id.meixing, R.id.meiyan, R.id.lvjing, R.id.meihua};
        Class<?>[] screens = {AlysjRlrtRlmzActivity.class, AlysjRlrtRlmxActivity.class,
                AlysjRlrtRlmyActivity.class, AlysjRlrtRlljActivity.class, AlysjRlrtRlmyActivity.class};
        String[] modes = {null, null, "1", null, "2"};
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // past meihua's click throttle
            // Each photo gets its own width and name, so no two picker answers share a file.
            File pic = photo(tmp.getRoot(), "e" + i + ".jpg", 200 + i, 200);
            home.findViewById(buttons[i]).performClick();
            Intent editor = answer(home, false, file(pic));
            assertStarted(editor, screens[i], pic.getPath());
            assertEquals(modes[i], editor.getStringExtra("yangshi"));
        }
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        home.findViewById(R.id.meihua).performClick(); // too soon after the last one
        // The throttled tap starts no picker at all.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
    }

    private static Activity launch() {
        // The package's launch Intent must resolve to the home screen before it is built.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The frame row must exist before tests use the home screen.
        waitUntil(() -> a.findViewById(R.id.fgxk) != null);
        return a;
    }

    /** Scrolls item p into view and taps it. */
    private static void clickItem(RecyclerView rv, int p) {
        rv.scrollToPosition(p);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(p) != null);
        rv.findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    /** Takes the picker request the tap started; it must ask for pictures (several when multiple). */
    private static Intent pickerRequest(Activity a, boolean multiple) {
        // The request must appear in both the for-result queue and the plain started queue as the
        // same object; taking it from both leaves neither holding it.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        assertSame(request, shadowOf(a).getNextStartedActivity());
        // A chooser wraps the real request in EXTRA_INTENT; either way, the inner request is
        // checked.
        Intent pick = Intent.ACTION_CHOOSER.equals(request.getAction()) ? request.getParcelableExtra(Intent.EXTRA_INTENT) : request;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // EXTRA_ALLOW_MULTIPLE must match exactly: set for the puzzle, absent or false for
        // single-picture entries.
        assertEquals(multiple, pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        return request;
    }

    /** Answers the picker with the pictures; returns the screen that started then, or null. */
    private static Intent answer(Activity a, boolean multiple, Uri... uris) {
        Intent result = new Intent();
        // One Uri goes in the data field; two or more go into ClipData with an empty label, the
        // first as its first item and the rest appended in order.
        if (uris.length == 1) {
            result.setData(uris[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", uris[0]);
            for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
            result.setClipData(clip);
        }
        return reply(a, multiple, Activity.RESULT_OK, result);
    }

    private static Intent reply(Activity a, boolean multiple, int code, Intent result) {
        shadowOf(a).receiveResult(pickerRequest(a, multiple), code, result);
        // One looper pass lets the activity's result handler run; null comes back when it started
        // nothing.
        waitUntil(() -> true);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertStarted(Intent started, Class<?> screen, String path) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Each picked-picture screen must receive the file's path in image_path.
        assertEquals(path, started.getStringExtra("image_path"));
    }

    /** Taps save and decodes the JPEG it reports, which must be in the public Pictures folder. */
    private static Bitmap save(Activity a) {
        ShadowToast.reset();
        a.findViewById(R.id.tv_save).performClick();
        // The toast is the four-character success prefix plus a space before the path, so
        // substring(5) below leaves only the path.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功 "));
        File out = new File(ShadowToast.getTextOfLatestToast().substring(5));
        // The file must be written straight into the public Pictures folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), out.getParentFile());
        return BitmapFactory.decodeFile(out.getPath());
    }

    private File solid(String name, int color) throws Exception {
        // A 500 x 400 JPEG of one colour, written at quality 95 so the colour survives compression
        // within near's tolerance.
        Bitmap b = Bitmap.createBitmap(500, 400, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private static Uri file(File f) {
        // A file Uri whose path equals the file's, so tests can compare Uri paths with the paths
        // sent in extras.
        return Uri.fromFile(f);
    }

    private static boolean near(int a, int b) {
        // Each RGB channel must differ by less than 30; alpha is not compared.
        return Math.abs(Color.red(a) - Color.red(b)) < 30 && Math.abs(Color.green(a) - Color.green(b)) < 30
                && Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    private static void assertColor(int expected, int actual) {
        // Reports both colours in hex when they are too far apart.
        assertTrue(Integer.toHexString(expected) + " != " + Integer.toHexString(actual), near(expected, actual));
    }
}
