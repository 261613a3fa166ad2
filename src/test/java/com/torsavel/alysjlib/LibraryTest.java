/*
 * Runs the library's screens and helper methods against the cloud endpoints and checks what comes
 * back: pictures shown and saved, listed elements, detected face positions, scores and the
 * parameters sent. Screens are started through their own static start methods from a plain caller
 * activity, and open builds the Intent each one sends. Some tests place their own OkHttp client in
 * ClientHelper.clients under a host key, either to record the forms sent or to rewrite replies.
 * They remove it afterwards, so other tests reach the endpoints unchanged. The last test covers
 * missing pictures and the crop screens' failure after the box is sent.
 */
package com.torsavel.alysjlib;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.tea.okhttp.ClientHelper;
import com.torsavel.alysjlib.activity.*;
import com.torsavel.alysjlib.data.AlysjCallback;
import com.torsavel.alysjlib.data.AlysjCallback2;
import com.torsavel.alysjlib.data.FgktHelper;
import com.torsavel.alysjlib.data.RlrtHelper;
import com.torsavel.alysjlib.data.TxscHelper;

import org.json.JSONArray;
import org.json.JSONObject;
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
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;

import static com.r.photoeditora.TestSupport.photo;
import static com.torsavel.alysjlib.activity.AlysjImageResultActivity.*;
import static com.r.photoeditora.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The library's screens and screenless helpers against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LibraryTest {
    /**
     * A fresh folder per test; save folders are made inside it so each starts empty.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application whose started-activity queue open reads and whose cache folder holds
     * compressed copies.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyResultTypeShowsAndSavesTheCloudPicture() throws Exception {
        File src = photo(tmp.getRoot(), "r.jpg", 600, 400);
        // Each type gets its own save folder, since save expects exactly one file in it.
        for (int type : new int[]{TYPE_TXSC_TXCF, TYPE_TXSC_GQSCQY, TYPE_TXSC_TXSCZQ, TYPE_TXSC_TBBZCC, TYPE_FGKT_RTFG, TYPE_RLRT_RLXFZQ, TYPE_RLRT_RLXXTM}) {
            File dir = new File(tmp.getRoot(), "t" + type);
            Activity a = open(AlysjImageResultActivity.class, c -> AlysjImageResultActivity.start(c, src.getPath(), dir.getPath(), type));
            ImageView iv = a.findViewById(R.id.iv_result);
            waitUntil(() -> iv.getDrawable() != null);
            File out = save(a.findViewById(R.id.tv_save), dir);
            Bitmap b = BitmapFactory.decodeFile(out.getPath());
            String m = "type " + type;
            // The saved bytes differ from the source, so the cloud result was written rather than
            // a copy of the input.
            assertFalse(m, Arrays.equals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath())));
            // MakeSuperResolutionImage doubles the picture; the others keep its size.
            assertEquals(m, type == TYPE_TXSC_TXCF ? 1200 : 600, b.getWidth());
            assertEquals(m, type == TYPE_TXSC_TXCF ? 800 : 400, b.getHeight());
            // Body segmentation is a PNG whose background is cut away.
            assertEquals(m, type == TYPE_FGKT_RTFG ? ".png" : ".jpg", out.getName().substring(out.getName().lastIndexOf('.')));
            // A corner three pixels in is fully transparent in the cut-out.
            if (type == TYPE_FGKT_RTFG) assertEquals(0, Color.alpha(b.getPixel(3, 3)));
            // What the screen shows is that picture.
            Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            // The saved picture, scaled to the displayed size, is compared at a corner and at the
            // centre with near, which checks alpha too.
            Bitmap same = Bitmap.createScaledBitmap(b, shown.getWidth(), shown.getHeight(), true);
            for (int[] q : new int[][]{{3, 3}, {shown.getWidth() / 2, shown.getHeight() / 2}})
                assertTrue(m, near(same.getPixel(q[0], q[1]), shown.getPixel(q[0], q[1])));
        }
    }

    @Test
    public void faceParsingListsElementsAndSavesOne() throws Exception {
        File src = photo(tmp.getRoot(), "p.jpg", 600, 400), dir = new File(tmp.getRoot(), "wgfg");
        Activity a = open(AlysjFgktWgfgActivity.class, c -> AlysjFgktWgfgActivity.start(c, src.getPath(), dir.getPath()));
        RecyclerView rv = a.findViewById(R.id.rv);
        // The list fills only after the call returns.
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) names.add(text(row(rv, i), R.id.tv_name));
        // containsAll allows extra elements beyond these seven.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("skin", "l_eye", "r_eye", "nose", "u_lip", "l_lip", "background")));
        // The left eye's row is found by its name rather than its position.
        Bitmap eye = BitmapFactory.decodeFile(save(row(rv, names.indexOf("l_eye")).findViewById(R.id.tv_save), dir).getPath());
        // Just the eye, cut out: small, transparent in the corners, dark in the middle.
        assertTrue(eye.getWidth() + "x" + eye.getHeight(), eye.getWidth() < 80 && eye.getHeight() < 40);
        assertEquals(0, Color.alpha(eye.getPixel(0, 0)));
        // Red below 90 at the centre, where the drawn eye is (40, 30, 30) against skin with red
        // 230.
        assertTrue(Color.red(eye.getPixel(eye.getWidth() / 2, eye.getHeight() / 2)) < 90);
        // An element whose file name has no extension (the dots are in the host and a folder) is saved too.
        String url = "http://alysj-viapi-result.oss-cn-shanghai.aliyuncs.com/v1.0/eye";
        // The source bytes are uploaded with PUT to a URL whose last segment has no dot, so the
        // rewritten reply below points at a real file.
        HttpURLConnection put = (HttpURLConnection) new URL(url).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.getOutputStream().write(Files.readAllBytes(src.toPath()));
        assertEquals(200, put.getResponseCode());
        // Each ImageURL in the segmentation reply is replaced by that URL before the SDK parses
        // it.
        ClientHelper.clients.put(IMAGESEG, rewriting(r -> r.replaceAll("\"ImageURL\":\"[^\"]*\"", "\"ImageURL\":\"" + url + "\"")));
        try {
            File noExt = new File(tmp.getRoot(), "wgfg2");
            RecyclerView rv2 = open(AlysjFgktWgfgActivity.class, c -> AlysjFgktWgfgActivity.start(c, src.getPath(), noExt.getPath())).findViewById(R.id.rv);
            waitUntil(() -> rv2.getAdapter().getItemCount() > 0);
            File out = save(row(rv2, 0).findViewById(R.id.tv_save), noExt);
            // The saved file holds exactly the uploaded bytes.
            assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(out.toPath()));
            // No extension is added when the URL's file name has none.
            assertFalse(out.getName(), out.getName().contains("."));
        } finally {
            // Removed in finally, so later tests get unaltered segmentation replies even if an
            // assertion fails.
            ClientHelper.clients.remove(IMAGESEG);
        }
    }

    @Test
    public void faceDetectionRowsAreInTheOriginalPicturesPixels() throws Exception {
        // 5000 x 3000 exceeds 4096 on its long side, so the helper sends a scaled copy.
        File big = photo(tmp.getRoot(), "big.jpg", 5000, 3000);
        Activity a = open(AlysjRlrtRljcdwActivity.class, c -> AlysjRlrtRljcdwActivity.start(c, big.getPath()));
        RecyclerView rv = a.findViewById(R.id.rv);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        // The photo has one drawn face, so there is exactly one row.
        assertEquals(1, rv.getAdapter().getItemCount());
        View r = row(rv, 0);
        assertEquals("人脸1", text(r, R.id.tv_name));
        // The cloud saw the copy scaled to 4096 px on its long side.
        File[] sent = new File(app.getCacheDir(), "easy_img_compress").listFiles((d, n) -> n.startsWith("big_compressed_"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the size, without decoding pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sent[0].getPath(), o);
        assertEquals(4096, o.outWidth);
        // 3000 * 4096 / 5000 = 2457.6, rounded to 2458, so the aspect ratio is kept.
        assertEquals(2458, o.outHeight);
        // The drawn face spans x 1500..3500, y 600..2400 and its eyes sit at (2100|2900, 1260).
        String v = text(r, R.id.tv_value);
        // Centre x, left + width / 2, must be within 40 px of 2500, the middle of 1500..3500.
        assertEquals(2500, num(v, "left") + num(v, "width") / 2, 40);
        assertEquals(1500, num(v, "top") + num(v, "height") / 2, 40);
        assertEquals(2000, num(v, "width"), 60);
        assertEquals(1800, num(v, "height"), 60);
        // Pupils are allowed 80 px, more than the box's 40 and 60.
        assertEquals(2100, num(v, "左瞳孔x坐标"), 80);
        assertEquals(2900, num(v, "右瞳孔x坐标"), 80);
        assertEquals(1260, num(v, "左瞳孔y坐标"), 80);
        assertEquals(1260, num(v, "右瞳孔y坐标"), 80);
    }

    @Test
    public void scoringShowsThreeNumbersFromThePicture() throws Exception {
        File face = photo(tmp.getRoot(), "s.jpg", 600, 400);
        // The same face alone, and pasted at the top left of a 900 x 500 white canvas, must give
        // three different scores.
        Bitmap b = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.drawBitmap(BitmapFactory.decodeFile(face.getPath()), 0, 0, null);
        double[] one = scores(face), two = scores(jpeg(b, "s2.jpg"));
        for (int i = 0; i < 3; i++) assertNotEquals("score " + i, one[i], two[i], 1e-9);
        // The first score is at most 10, the other two at most 1; scores has already made all
        // three positive.
        assertTrue(one[0] <= 10 && one[1] <= 1 && one[2] <= 1);
    }

    @Test
    public void cropSendsBoxSizeSubtitleSendsFractionsAndBackReturnsToCropping() throws Exception {
        File src = photo(tmp.getRoot(), "c.jpg", 600, 400);
        Bitmap orig = BitmapFactory.decodeFile(src.getPath());
        List<String> sent = new CopyOnWriteArrayList<>();
        // Records every form sent to the imageenhan host for the whole crop loop.
        ClientHelper.clients.put(IMAGEENHAN, spy(sent));
        // s = 0 is the plain crop screen; s = 1 is the screen that sends the box as fractions.
        for (int s = 0; s < 2; s++) {
            File dir = new File(tmp.getRoot(), "crop" + s);
            Activity a = s == 0 ? open(AlysjTxscTxcjActivity.class, c -> AlysjTxscTxcjActivity.start(c, src.getPath(), dir.getPath()))
                    : open(AlysjTxscZmccActivity.class, c -> AlysjTxscZmccActivity.start(c, src.getPath(), dir.getPath()));
            AlysjCropView cv = a.findViewById(R.id.cv);
            ImageView iv = a.findViewById(R.id.iv_result);
            TextView ok = a.findViewById(R.id.tv_save);
            // Drag the box's lower right corner so it is no longer square.
            cv.draw(new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888)));
            RectF v = new RectF(cv.getCropRectPx());
            // The box is in image pixels; the image matrix maps it to view coordinates, where
            // touches land.
            cv.getImageMatrix().mapRect(v);
            touch(cv, MotionEvent.ACTION_DOWN, v.right, v.bottom);
            // Dragging 100 right and 30 down from the corner makes the box non-square.
            touch(cv, MotionEvent.ACTION_MOVE, v.right + 100, v.bottom + 30);
            touch(cv, MotionEvent.ACTION_UP, v.right + 100, v.bottom + 30);
            RectF box = cv.getCropRectPx(), img = cv.getImageRectPx();
            // Width and height must differ by more than 20 px.
            assertNotEquals(box.width(), box.height(), 20);
            // Clears forms from opening the screen, so param sees only the commit's request.
            sent.clear();
            ok.performClick();
            waitUntil(() -> iv.getDrawable() != null);
            // After a result arrives, the same button reads save instead of confirm.
            assertEquals("保存", ok.getText().toString());
            assertEquals(View.INVISIBLE, cv.getVisibility());
            Bitmap out = BitmapFactory.decodeFile(save(ok, dir).getPath());
            if (s == 0) {
                // Plain crop: the saved size is the box in image pixels, truncated to int.
                assertEquals((int) box.width(), out.getWidth());
                assertEquals((int) box.height(), out.getHeight());
            } else {
                // The box as fractions of the picture; e.g. left 120 on a 600-wide picture gives
                // 0.2.
                float[] exact = {box.left / img.width(), box.top / img.height(), box.width() / img.width(), box.height() / img.height()};
                String[] keys = {"BX", "BY", "BW", "BH"};
                boolean cut = false;
                for (int i = 0; i < 4; i++) {
                    BigDecimal got = new BigDecimal(param(sent, keys[i]));
                    assertTrue(keys[i] + "=" + got, got.scale() <= 4);
                    // Each sent value is the exact fraction truncated, not rounded, to four
                    // places: 0.12349 becomes 0.1234.
                    assertEquals(keys[i], BigDecimal.valueOf((double) exact[i]).setScale(4, BigDecimal.ROUND_DOWN).doubleValue(), got.doubleValue(), 0);
                    cut |= got.doubleValue() != exact[i];
                }
                // At least one fraction had more than four places, so the truncation was actually
                // exercised.
                assertTrue(cut);
                // The boxed left eye is filled from around it; the result keeps the picture's size.
                assertEquals(600, out.getWidth());
                // (252, 168) is the left eye of a 600 x 400 photo, at 0.42 of each side; after
                // filling, it must be at least 60 brighter than the dark eye.
                assertTrue(lum(out.getPixel(252, 168)) > lum(orig.getPixel(252, 168)) + 60);
            }
            // Back after a result returns to cropping instead of closing the screen, and drops the
            // shown bitmap.
            a.findViewById(R.id.iv_back).performClick();
            assertFalse(a.isFinishing());
            assertEquals(View.VISIBLE, cv.getVisibility());
            assertEquals(View.INVISIBLE, iv.getVisibility());
            assertTrue(iv.getDrawable() == null || ((BitmapDrawable) iv.getDrawable()).getBitmap() == null);
            assertEquals("确定", ok.getText().toString());
        }
        // Removed once both screens are done; later requests to this host use the default client.
        ClientHelper.clients.remove(IMAGEENHAN);
        // A picture narrower than the view: a wider ratio keeps the box inside the picture.
        File tall = photo(tmp.getRoot(), "tall.jpg", 200, 600);
        AlysjCropView cv = open(AlysjTxscTxcjActivity.class, c -> AlysjTxscTxcjActivity.start(c, tall.getPath(), tmp.getRoot().getPath())).findViewById(R.id.cv);
        // Ratio 2 on a 200-wide picture: the box must stay within the picture's width, with a
        // half-pixel allowance, while keeping width twice its height.
        cv.setRatio(2);
        RectF box = cv.getCropRectPx();
        assertTrue(box.toString(), box.left >= 0 && box.right <= 200.5f);
        assertEquals(2, box.width() / box.height(), 0.01);
    }

    @Test
    public void compositionListsPiecesCutFromTheSourceWithScoresAndSavesJpeg() throws Exception {
        File src = photo(tmp.getRoot(), "z.jpg", 600, 400), dir = new File(tmp.getRoot(), "zngt");
        // The helper's own JSON is read first, so the screen's rows can be checked against its
        // elements and their lower-case minX style keys.
        JSONArray els = new JSONObject(json(cb -> TxscHelper.zngt(src, 5, cb))).getJSONObject("data").getJSONArray("elements");
        Activity a = open(AlysjTxscZngtActivity.class, c -> AlysjTxscZngtActivity.start(c, src.getPath(), dir.getPath()));
        RecyclerView rv = a.findViewById(R.id.rv);
        waitUntil(() -> rv.getAdapter().getItemCount() > 0);
        assertEquals(els.length(), rv.getAdapter().getItemCount());
        // Each row shows the score label followed by the element's score as Java prints the
        // double.
        for (int i = 0; i < els.length(); i++) assertEquals("分数：" + els.getJSONObject(i).getDouble("score"), text(row(rv, i), R.id.tv_score));
        JSONObject e = els.getJSONObject(1);
        File out = save(row(rv, 1).findViewById(R.id.tv_save), dir);
        byte[] bytes = Files.readAllBytes(out.toPath());
        // 0xFF 0xD8 opens every JPEG file, so the content is JPEG, not just the name.
        assertTrue(out.getName().endsWith(".jpg") && (bytes[0] & 0xff) == 0xFF && (bytes[1] & 0xff) == 0xD8);
        Bitmap piece = BitmapFactory.decodeFile(out.getPath()), s = BitmapFactory.decodeFile(src.getPath());
        // The piece is the element's box cut from the source: width maxX - minX, height maxY -
        // minY.
        int w = e.getInt("maxX") - e.getInt("minX"), h = e.getInt("maxY") - e.getInt("minY");
        assertEquals(w, piece.getWidth());
        assertEquals(h, piece.getHeight());
        // The centre and points five pixels in from two corners must match the source at the box
        // offset, within 12 luminance.
        for (int[] p : new int[][]{{w / 2, h / 2}, {5, 5}, {w - 5, h - 5}})
            assertEquals(lum(s.getPixel(e.getInt("minX") + p[0], e.getInt("minY") + p[1])), lum(piece.getPixel(p[0], p[1])), 12);
        // A save folder that cannot be made: the save reports the failure.
        File notDir = tmp.newFile("notdir");
        // notDir is a plain file, so the save folder cannot be created at that path; the toast
        // must name it.
        RecyclerView rv2 = open(AlysjTxscZngtActivity.class, c -> AlysjTxscZngtActivity.start(c, src.getPath(), notDir.getPath())).findViewById(R.id.rv);
        waitUntil(() -> rv2.getAdapter().getItemCount() > 0);
        ShadowToast.reset();
        row(rv2, 0).findViewById(R.id.tv_save).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(notDir.getPath()));
        // A box over the whole picture is saved whole.
        ClientHelper.clients.put(IMAGEENHAN, rewriting(r -> r.replaceFirst("\"MinX\":\\d+,\"MinY\":\\d+,\"MaxX\":\\d+,\"MaxY\":\\d+", "\"MinX\":0,\"MinY\":0,\"MaxX\":600,\"MaxY\":400")));
        try {
            File whole = new File(tmp.getRoot(), "zngt2");
            RecyclerView rv3 = open(AlysjTxscZngtActivity.class, c -> AlysjTxscZngtActivity.start(c, src.getPath(), whole.getPath())).findViewById(R.id.rv);
            waitUntil(() -> rv3.getAdapter().getItemCount() > 0);
            // The whole-picture box saves a piece 600 wide, the source's own width.
            assertEquals(600, BitmapFactory.decodeFile(save(row(rv3, 0).findViewById(R.id.tv_save), whole).getPath()).getWidth());
        } finally {
            ClientHelper.clients.remove(IMAGEENHAN);
        }
    }

    @Test
    public void segmentationAndFeatureSwapDeliverFetchablePictures() throws Exception {
        File src = photo(tmp.getRoot(), "g.jpg", 600, 400);
        String[] names = {"txfg", "mbfg", "tffg"};
        // txfg, mbfg and tffg each return one element with an image URL, its size, and its offset
        // x and y in the source.
        List<BiConsumer<File, AlysjCallback>> calls = Arrays.asList(FgktHelper::txfg, FgktHelper::mbfg, FgktHelper::tffg);
        for (int i = 0; i < 3; i++) {
            BiConsumer<File, AlysjCallback> call = calls.get(i);
            JSONObject e = new JSONObject(json(cb -> call.accept(src, cb))).getJSONObject("data").getJSONArray("elements").getJSONObject(0);
            Bitmap b = fetch(e.getString("imageURL"));
            assertEquals(names[i], e.getInt("width"), b.getWidth());
            assertEquals(names[i], e.getInt("height"), b.getHeight());
            // The top-left corner is transparent, so the background was cut away.
            assertEquals(names[i], 0, Color.alpha(b.getPixel(0, 0)));
            // Head and face keep the face's centre; hair leaves it out.
            assertEquals(names[i], i < 2 ? 255 : 0, Color.alpha(b.getPixel(300 - e.getInt("x"), 200 - e.getInt("y"))));
        }
        // wgbj: the target (green eyes) goes up through AlysjOssManager; its eyes come back on the source.
        Bitmap t = BitmapFactory.decodeFile(photo(tmp.getRoot(), "t.jpg", 600, 400).getPath()).copy(Bitmap.Config.ARGB_8888, true);
        Paint green = new Paint();
        green.setColor(Color.rgb(20, 220, 20));
        // Green circles of radius 15 cover both eyes at (252, 168) and (348, 168).
        for (int x : new int[]{252, 348}) new Canvas(t).drawCircle(x, 168, 15, green);
        String[] url = new String[1];
        // The callback stores either the result URL or a failure text; the wait below ends on
        // either.
        RlrtHelper.wgbj(app, src, jpeg(t, "t2.jpg"), RlrtHelper.WGBJ_YJ, new AlysjCallback2() {
            public void onStart() { }
            public void onSucceed(String u) { url[0] = u; }
            public void onFailed(String m) { url[0] = "failed " + m; }
        });
        waitUntil(() -> url[0] != null);
        Bitmap out = fetch(url[0]);
        assertEquals(600, out.getWidth());
        int eye = out.getPixel(252, 168);
        // At the source's left eye, green exceeds red by over 80, so the target's eyes were
        // carried over.
        assertTrue(Integer.toHexString(eye), Color.green(eye) > Color.red(eye) + 80);
    }

    @Test
    public void aFailedCallShowsItsMessageAndLeavesSaveDisabled() throws Exception {
        File dir = new File(tmp.getRoot(), "none");
        String d = dir.getPath();
        // Six screens started with a path that does not exist; two of them take no save folder.
        List<BiConsumer<Activity, String>> starts = Arrays.asList((c, p) -> AlysjImageResultActivity.start(c, p, d, TYPE_TXSC_TXCF),
                (c, p) -> AlysjImageResultActivity.start(c, p, d, TYPE_RLRT_RLXFZQ), (c, p) -> AlysjFgktWgfgActivity.start(c, p, d),
                AlysjRlrtRljcdwActivity::start, AlysjImagePingActivity::start, (c, p) -> AlysjTxscZngtActivity.start(c, p, d));
        for (int i = 0; i < starts.size(); i++) {
            // A path of its own each time: Robolectric's BitmapFactory.decodeFile leaves an empty file behind.
            String p = new File(tmp.getRoot(), "gone" + i + ".jpg").getPath();
            BiConsumer<Activity, String> start = starts.get(i);
            ShadowToast.reset();
            // open(null, ...) takes the screen class from the Intent that start sent.
            Activity a = open(null, c -> start.accept(c, p));
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // Each failure toast names the missing path.
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(p));
            if (a instanceof AlysjImageResultActivity) {
                // No result, so save starts nothing (it would show its loading dialog at once).
                a.findViewById(R.id.tv_save).performClick();
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // No file was written to the save folder.
                assertEquals(0, dir.list().length);
            }
        }
        // The crop screens: the picture is gone by the time the box is sent.
        for (int s = 0; s < 2; s++) {
            File pic = photo(tmp.getRoot(), "later" + s + ".jpg", 300, 200);
            Activity a = open(null, s == 0 ? c -> AlysjTxscTxcjActivity.start(c, pic.getPath(), dir.getPath())
                    : c -> AlysjTxscZmccActivity.start(c, pic.getPath(), dir.getPath()));
            // Deleted after opening, when the box is already on screen.
            assertTrue(pic.delete());
            ShadowToast.reset();
            a.findViewById(R.id.tv_save).performClick();
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(pic.getPath()));
            // The button still reads confirm, so the screen stayed in cropping mode.
            assertEquals("确定", ((TextView) a.findViewById(R.id.tv_save)).getText().toString());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Starts a screen from a caller activity through its static start and builds the Intent it sent. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Class<T> cls, Consumer<Activity> start) {
        // A fresh caller activity each time; its start call is read back from the application's
        // queue of started activities.
        start.accept(Robolectric.buildActivity(Activity.class).setup().get());
        Intent i = shadowOf(app).getNextStartedActivity();
        try {
            // With cls null, the class is loaded by name from the Intent, so the check below adds
            // nothing in that case.
            Class<T> c = cls != null ? cls : (Class<T>) Class.forName(i.getComponent().getClassName());
            assertEquals(c.getName(), i.getComponent().getClassName());
            // Building with the recorded Intent gives the screen the extras start put in.
            return Robolectric.buildActivity(c, i).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps save; the screen must say so and write exactly one file into dir. */
    private static File save(View button, File dir) {
        // Clears earlier toasts, so the wait below ends on this save's message.
        ShadowToast.reset();
        button.performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Here the toast is the bare success text, without a path.
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] files = dir.listFiles();
        // Exactly one file is allowed, so each save needs a folder of its own.
        assertEquals(1, files.length);
        return files[0];
    }

    private static View row(RecyclerView rv, int p) {
        // Scrolls to p and waits until its view holder is bound.
        rv.scrollToPosition(p);
        waitUntil(() -> rv.findViewHolderForAdapterPosition(p) != null);
        return rv.findViewHolderForAdapterPosition(p).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Finds "key = n" in text, where n may be negative; e.g. "left = 1500" gives 1500. key is used
     * as a regex as it stands, and a missing key fails the test.
     */
    private static int num(String text, String key) {
        Matcher m = Pattern.compile(key + " = (-?\\d+)").matcher(text);
        assertTrue(text, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The three scores the scoring screen shows for the picture, once all have come. */
    private double[] scores(File pic) {
        // The scoring screen takes only the picture path, with no save folder.
        Activity a = open(AlysjImagePingActivity.class, c -> AlysjImagePingActivity.start(c, pic.getPath()));
        TextView tv = a.findViewById(R.id.tv_ping);
        double[] s = new double[3];
        waitUntil(() -> {
            // All three lines must be present; until then the scores read as 0 and waiting
            // continues, ending once all three are above zero.
            Matcher m = Pattern.compile("构图美学评分：(.+)\n曝光度评分：(.+)\n清晰度评分：(.+)").matcher(tv.getText());
            for (int i = 0; i < 3; i++) s[i] = m.matches() ? Double.parseDouble(m.group(i + 1)) : 0;
            return s[0] > 0 && s[1] > 0 && s[2] > 0;
        });
        return s;
    }

    /** The JSON a helper hands its callback; fails on onFailed. */
    private static String json(Consumer<AlysjCallback> call) {
        // Holds the success JSON or a "failed: " text; the wait ends on either, and the assertion
        // then rejects a failure.
        String[] out = new String[1];
        call.accept(new AlysjCallback() {
            public void onStart() { }
            public void onSucceed(String s) { out[0] = s; }
            public void onFailed(String m) { out[0] = "failed: " + m; }
        });
        waitUntil(() -> out[0] != null);
        assertFalse(out[0], out[0].startsWith("failed"));
        return out[0];
    }

    /**
     * Opens the URL directly and decodes the picture it serves.
     */
    private static Bitmap fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Writes the bitmap as a JPEG at quality 95 into the temporary folder.
     */
    private File jpeg(Bitmap b, String name) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return f;
    }

    private static void touch(View v, int action, float x, float y) {
        // A single event at time 0 with no meta state, dispatched directly to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static boolean near(int a, int b) {
        // Compares all four bytes of the colour, alpha included; each may differ by at most 30.
        for (int sh = 0; sh < 32; sh += 8) if (Math.abs((a >>> sh & 255) - (b >>> sh & 255)) > 30) return false;
        return true;
    }

    private static double lum(int c) {
        // Weighted sum 0.299 R + 0.587 G + 0.114 B on 0..255; e.g. pure white gives 255.
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
    }

    /** The SDK's cached clients for the imageenhan and imageseg hosts (tea keys them by host, port and runtime options). */
    private static final String IMAGEENHAN = "imageenhan.cn-shanghai.aliyuncs.com:-1:true", IMAGESEG = "imageseg.cn-shanghai.aliyuncs.com:-1:true";

    /** A client that records the form of each call, as the cloud receives it. */
    private static OkHttpClient spy(List<String> sent) {
        // Reading the request body into a buffer consumes it, so the request is sent on rebuilt
        // with the same bytes and content type. The one-minute read timeout leaves room for slow
        // replies.
        return new OkHttpClient.Builder().readTimeout(Duration.ofMinutes(1)).addInterceptor(chain -> {
            Request r = chain.request();
            Buffer body = new Buffer();
            if (r.body() != null) r.body().writeTo(body);
            byte[] bytes = body.readByteArray();
            // Body and query are joined with &, so param can find a key in either; a null query
            // appends "null".
            sent.add(new String(bytes) + "&" + r.url().query());
            return chain.proceed(r.newBuilder().method(r.method(), r.body() == null ? null : RequestBody.create(bytes, r.body().contentType())).build());
        }).build();
    }

    /** A client that hands the SDK each reply as edit changes it. */
    private static OkHttpClient rewriting(UnaryOperator<String> edit) {
        // Used by putting it under a host key in ClientHelper.clients; each reply passes through
        // edit before the SDK sees it.
        return new OkHttpClient.Builder().readTimeout(Duration.ofMinutes(1)).addInterceptor(chain -> {
            Response r = chain.proceed(chain.request());
            // The type is read before string(), which consumes the body.
            MediaType type = r.body().contentType();
            // Content-Length is dropped because the edited text can differ in length from the
            // original.
            return r.newBuilder().removeHeader("Content-Length").body(ResponseBody.create(edit.apply(r.body().string()), type)).build();
        }).build();
    }

    private static String param(List<String> sent, String key) {
        for (String s : sent) {
            // Matches key only at the start of a form or after &, so a key that merely ends
            // another key's name is not picked up; the value runs to the next &.
            Matcher m = Pattern.compile("(?:^|&)" + key + "=([^&]+)").matcher(s);
            if (m.find()) return m.group(1);
        }
        // Lists everything recorded when the key was never sent.
        throw new AssertionError(key + " not sent: " + sent);
    }
}
