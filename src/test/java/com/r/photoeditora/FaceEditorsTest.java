/*
 * Drives each of the four face editors from the home screen through the picker into its editor
 * screen, sets the type list and strength bars, commits, and checks the result picture both on
 * screen and in the saved file. Each expected picture comes from calling the same RlrtHelper
 * method directly with the values the screen should derive. A second call with one value changed
 * must give different pixels. The field pic is shared state: open writes it, and the tests pass it
 * to those direct calls. The last three tests cover a failed call, a missing picture path and a
 * file that will not decode.
 */
package com.r.photoeditora;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.r.photoeditora.activity.MainActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlljActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmxActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmyActivity;
import com.torsavel.alysjlib.activity.AlysjRlrtRlmzActivity;
import com.torsavel.alysjlib.data.AlysjCallback2;
import com.torsavel.alysjlib.data.RlrtHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static com.r.photoeditora.TestSupport.photo;
import static com.r.photoeditora.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The face editors: home button -> picker -> editor -> type and strength -> cloud stand-in ->
 * result shown and saved; then the rules the editors rest on. The expected picture is the
 * stand-in's answer to a helper call with the values the screen must send (progress * 0.01), so
 * equal pixels mean the screen sent exactly those; each test also shows the stand-in tells that
 * value from another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FaceEditorsTest {
    /**
     * TemporaryFolder gives each test a fresh root and deletes it afterwards, so the photo open
     * writes never carries over between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by open to the photo answered to the picker; the expected pictures are computed from
     * this same file, and the failure test deletes it after the editor has loaded.
     */
    private File pic;

    /**
     * Strength 80 reaches the helper as 80 * 0.01 = 0.8f; the comparison call keeps 0.8 and
     * changes only the style, so matching pixels pin down the style the screen sent.
     */
    @Test
    public void makeupSendsStyleAndStrengthThenShowsAndSavesTheResult() throws Exception {
        Activity a = open(R.id.meizhuang, AlysjRlrtRlmzActivity.class);
        pick(a, 2); // 活力妆, style 3
        Bitmap shown = commit(a, R.id.sb_strength, 80);
        Bitmap expected = cloud(cb -> RlrtHelper.rlmz(a, pic, 3, 80 * .01f, cb));
        assertShownAndSaved(a, shown, expected, cloud(cb -> RlrtHelper.rlmz(a, pic, 1, 80 * .01f, cb)));
    }

    /**
     * Row 7 and type 8 differ by one: a screen that passed the adapter position would produce the
     * comparison picture for 7, and the first check would fail.
     */
    @Test
    public void reshapeSendsTheRowsShapeTypeNotItsPosition() throws Exception {
        Activity a = open(R.id.meixing, AlysjRlrtRlmxActivity.class);
        pick(a, 7); // 大眼: row 7 carries shape type 8
        Bitmap shown = commit(a, R.id.sb_strength, 100);
        Bitmap expected = cloud(cb -> RlrtHelper.rlmx(a, pic, 8, 100 * .01f, cb));
        assertShownAndSaved(a, shown, expected, cloud(cb -> RlrtHelper.rlmx(a, pic, 7, 100 * .01f, cb)));
    }

    /**
     * Only the smooth and white bars are moved; the first level in the expected call, 0.5, is what
     * the screen must send for the sharpen bar that stays hidden and untouched.
     */
    @Test
    public void beautifySendsAllThreeLevelsIncludingTheHiddenSharpen() throws Exception {
        Activity a = open(R.id.meiyan, AlysjRlrtRlmyActivity.class);
        // The sharpen bar is GONE, so the user cannot change it and its starting value is the one
        // sent.
        assertEquals(View.GONE, a.findViewById(R.id.sb_sharp).getVisibility());
        Bitmap shown = commit(a, R.id.sb_smooth, 20, R.id.sb_white, 90);
        Bitmap expected = cloud(cb -> RlrtHelper.rlmy(a, pic, 50 * .01f, 20 * .01f, 90 * .01f, cb));
        // Same smooth and sharpen levels with white lowered from 0.9 to 0.3, so this picture
        // differs from the expected one only by the white level.
        Bitmap lessWhite = cloud(cb -> RlrtHelper.rlmy(a, pic, 50 * .01f, 20 * .01f, 30 * .01f, cb));
        assertShownAndSaved(a, shown, expected, lessWhite);
        assertTrue(lum(expected) > lum(lessWhite) + 5); // White reached the cloud: a brighter picture
    }

    /**
     * Filters are sent by name rather than by index; the comparison keeps the name and moves
     * strength from 0.3 to 0.5.
     */
    @Test
    public void filterSendsTheChosenNameAndStrength() throws Exception {
        Activity a = open(R.id.lvjing, AlysjRlrtRlljActivity.class);
        pick(a, 4); // 大理
        Bitmap shown = commit(a, R.id.sb_strength, 30);
        Bitmap expected = cloud(cb -> RlrtHelper.rllj(a, pic, "大理", 30 * .01f, cb));
        assertShownAndSaved(a, shown, expected, cloud(cb -> RlrtHelper.rllj(a, pic, "大理", 50 * .01f, cb)));
    }

    @Test
    public void failedCallToastsItsMessageAndSaveStaysOff() throws Exception {
        Activity a = open(R.id.lvjing, AlysjRlrtRlljActivity.class);
        // The preview has already loaded, so only the work started by commit can notice the
        // missing file.
        assertTrue(pic.delete()); // gone after the screen opened
        // Clears toasts from opening so the wait below sees only the failure message.
        ShadowToast.reset();
        a.findViewById(R.id.tv_commit).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // The toast signals that the background call has reported back; by then the dialog must be
        // gone.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("picture not found: " + pic.getPath(), ShadowToast.getTextOfLatestToast());
        // The loading dialog is dismissed on failure, not left up.
        assertFalse(loading.isShowing());
        assertNothingHappens(a, R.id.tv_save);
    }

    /**
     * start with a null picture path still launches the screen; the recorded Intent is then built
     * into the real editor.
     */
    @Test
    public void withoutAPicturePathCommitDoesNothing() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AlysjRlrtRlmzActivity.start(caller, null, null);
        Intent started = shadowOf(caller).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(AlysjRlrtRlmzActivity.class, started).setup().get();
        // Without a path, commit must start nothing: no dialog, no toast, no file.
        assertNothingHappens(a, R.id.tv_commit);
    }

    @Test
    public void undecodablePictureFailsInTheCompressorWithoutACloudCall() throws Exception {
        // Writes text bytes under a .jpg name, so only decoding, not the extension, can reject it.
        File junk = tmp.newFile("junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write("not a picture".getBytes());
        }
        List<String> calls = new ArrayList<>();
        // Called without a screen, with the application as the context.
        RlrtHelper.rlmz(RuntimeEnvironment.getApplication(), junk, 3, .5f, callback(calls));
        // Two entries mean onStart and one outcome have arrived.
        waitUntil(() -> calls.size() > 1);
        Thread.sleep(1500); // a cloud call would answer again
        // Runs the main looper after the pause so any answer posted during it is recorded before
        // the list is checked.
        waitUntil(() -> true);
        // Exactly these two entries: a third would mean the helper still reached the cloud after
        // compressing failed.
        assertEquals(List.of("start", "failed not a picture that can be decoded: " + junk.getPath()), calls);
    }

    /** Launches the app, taps the home button, answers the picker with a new photo; builds the editor. */
    private Activity open(int button, Class<? extends Activity> screen) throws Exception {
        // Uses the launch Intent the package manager resolves, as a launcher would.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The button may appear only after setup, so the looper runs until it exists.
        waitUntil(() -> home.findViewById(button) != null);
        // A 300 x 400 face photo, written fresh for each test into the temporary folder.
        pic = photo(tmp.getRoot(), "face.jpg", 300, 400);
        home.findViewById(button).performClick();
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The tap's request also sits in the plain started-activity queue; draining it here keeps
        // the later getNextStartedActivity from returning the picker instead of the editor.
        shadowOf(home).getNextStartedActivity(); // the same request
        // The picker answers with a file Uri as its data, the way a single pick is returned.
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
        // One looper pass lets the home screen's result handler run and start the editor.
        waitUntil(() -> true);
        Intent editor = shadowOf(home).getNextStartedActivity();
        // The button must lead to the editor class the test names, not just to any screen.
        assertEquals(screen.getName(), editor.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(screen, editor).setup().get();
        // The editor is ready once its preview shows the picked photo.
        waitUntil(() -> ((ImageView) a.findViewById(R.id.iv_result)).getDrawable() != null);
        return a;
    }

    /**
     * Taps row p of the editor's type list; the row must be scrolled to and bound before its view
     * holder exists.
     */
    private static void pick(Activity a, int p) {
        RecyclerView rv = a.findViewById(R.id.rv_type);
        rv.scrollToPosition(p);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(p) != null);
        rv.findViewHolderForAdapterPosition(p).itemView.performClick();
    }

    /** Sets the bars (id, progress, ...), taps commit, waits for the loading to end and a new picture. */
    private static Bitmap commit(Activity a, int... bars) {
        // bars holds id and progress pairs, so (sb_smooth, 20, sb_white, 90) sets two bars; an
        // odd-length array would read past its end.
        for (int i = 0; i < bars.length; i += 2) ((SeekBar) a.findViewById(bars[i])).setProgress(bars[i + 1]);
        ImageView iv = a.findViewById(R.id.iv_result);
        // Kept to detect a new picture: the preview already shows the photo, so a non-null
        // drawable alone proves nothing.
        Drawable before = iv.getDrawable();
        a.findViewById(R.id.tv_commit).performClick();
        // Commit must show a ProgressDialog at once, before any background work has finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        waitUntil(() -> !loading.isShowing() && iv.getDrawable() != null && iv.getDrawable() != before);
        // Any toast here would be a failure message from the call.
        assertNull(ShadowToast.getTextOfLatestToast());
        // The cast requires the preview to hold a BitmapDrawable.
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /** The screen shows the expected picture, save writes exactly its pixels, and other values would differ. */
    private static void assertShownAndSaved(Activity a, Bitmap shown, Bitmap expected, Bitmap otherValue) {
        // The screen may show the picture at another size, so the expected one is filtered to the
        // shown size; diff is a mean per-channel gap on 0..255, and below 0.5 means a match up to
        // scaling noise.
        Bitmap scaled = Bitmap.createScaledBitmap(expected, shown.getWidth(), shown.getHeight(), true);
        assertTrue(diff(shown, scaled) < .5); // the photo itself is > 1 away
        a.findViewById(R.id.tv_save).performClick();
        // The toast is the four-character success prefix and a space followed by the saved path,
        // so substring(5) below keeps just the path.
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("保存成功 "));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring(5));
        assertEquals(pictures(), saved.getParentFile());
        // sameAs compares every pixel, so the file must hold the fetched result unchanged, not the
        // scaled or shown copy.
        assertTrue(expected.sameAs(BitmapFactory.decodeFile(saved.getPath())));
        // The two calls must yield different pictures, so the match above could not have come from
        // the other value.
        assertFalse(expected.sameAs(otherValue));
    }

    /** Taps the view; then no loading, no toast and no new file in Pictures. */
    private static void assertNothingHappens(Activity a, int view) {
        ShadowToast.reset();
        // The dialog from any earlier commit is remembered; a tap that opened a new one would
        // change the latest.
        Dialog before = ShadowDialog.getLatestDialog();
        // list() returns null when Pictures does not exist yet; both counts treat that as zero.
        String[] files = pictures().list();
        a.findViewById(view).performClick();
        try {
            // Gives background threads a second of real time to post anything before the looper is
            // run.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        waitUntil(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());
        assertSame(before, ShadowDialog.getLatestDialog());
        // An earlier dialog may remain the latest, but it must not be showing.
        assertTrue(before == null || !before.isShowing());
        String[] after = pictures().list();
        assertEquals(files == null ? 0 : files.length, after == null ? 0 : after.length);
    }

    /** The stand-in's result picture for one helper call. */
    private static Bitmap cloud(Consumer<AlysjCallback2> call) throws Exception {
        // The callback records onStart and then the outcome; the second entry must be a success
        // URL on the result host.
        List<String> calls = new ArrayList<>();
        call.accept(callback(calls));
        waitUntil(() -> calls.size() > 1);
        assertTrue(calls.toString(), calls.get(1).startsWith("succeed http://alysj-viapi-result."));
        // substring(8) drops the eight characters of "succeed " and leaves the URL, which is
        // fetched and decoded.
        try (InputStream in = new URL(calls.get(1).substring(8)).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Logs callbacks in order as start, succeed with the URL, or failed with the message, so tests
     * can compare whole call sequences.
     */
    private static AlysjCallback2 callback(List<String> calls) {
        return new AlysjCallback2() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onSucceed(String url) { calls.add("succeed " + url); }
            @Override public void onFailed(String msg) { calls.add("failed " + msg); }
        };
    }

    /**
     * The public Pictures folder where the editors' save is expected to write.
     */
    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Mean absolute difference per RGB channel over all pixels, ignoring alpha, on 0..255; e.g.
     * every red value off by 3 with green and blue equal gives 3 / 3 = 1.0. b must be at least as
     * large as a.
     */
    private static double diff(Bitmap a, Bitmap b) {
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
        return sum / (3.0 * a.getWidth() * a.getHeight());
    }

    /**
     * Mean of Color.luminance over all pixels scaled to 0..255, so a test can say one picture is
     * brighter than another by a fixed margin.
     */
    private static double lum(Bitmap b) {
        double sum = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) sum += Color.luminance(b.getPixel(x, y)) * 255;
        return sum / (b.getWidth() * b.getHeight());
    }
}
