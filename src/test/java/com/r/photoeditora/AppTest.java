/*
 * Drives the app's screens under Robolectric through clicks and lifecycle calls. Results are
 * checked through shadows: started intents, toasts, dialogs and advanced main-looper time. launch
 * and nextStarted are the shared helpers. Some tests depend on state written earlier in the same
 * test, for example agreeing in the first-run dialog so that a second launch shows none.
 */
package com.r.photoeditora;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.r.photoeditora.activity.AboutActivity;
import com.r.photoeditora.activity.FeedbackActivity;
import com.r.photoeditora.activity.MainActivity;
import com.r.photoeditora.activity.MineActivity;
import com.r.photoeditora.activity.WebActivity;
import com.r.photoeditora.base.BasePresenter;
import com.r.photoeditora.utils.MathUtil;
import com.r.photoeditora.utils.PicSelector;
import com.r.photoeditora.utils.SPHelper;
import com.r.photoeditora.utils.SharedPreferencesUtil;
import com.zhouwei.mzbanner.MZBannerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's own screens, started from MainActivity as a launcher does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * setup takes the activity through create, start and resume, using the package's own launch
     * intent as a launcher would.
     */
    private static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first, so starts posted from click handlers are recorded. Then it
     * takes the next recorded started intent, or null when there is none.
     */
    private static Intent nextStarted(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstRunDialogLinksPhrasesAndAgreeIsRemembered() {
        MainActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        String[] keys = {activity.getString(R.string.privacy_tips_key1), activity.getString(R.string.privacy_tips_key2)};
        String[] titles = {"隐私条款", "用户协议"};
        // For each key phrase, the first occurrence must carry a colour span and a clickable span
        // on its first character. Clicking must open WebActivity with the matching title.
        for (int k = 0; k < 2; k++) {
            int at = text.toString().indexOf(keys[k]);
            ForegroundColorSpan[] colours = text.getSpans(at, at + 1, ForegroundColorSpan.class);
            assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), colours[0].getForegroundColor());
            text.getSpans(at, at + 1, ClickableSpan.class)[0].onClick(content);
            Intent web = nextStarted(activity);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(titles[k], web.getStringExtra("title"));
        }

        // Disagree only toasts and leaves the dialog open; agree is the one button here that
        // dismisses it.
        dialog.findViewById(R.id.tv_disagree).performClick();
        assertEquals("请先同意协议内容", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_agree).performClick();
        assertFalse(dialog.isShowing());

        // Resetting clears the recorded dialog, so the null check sees only the second launch;
        // null there shows the agreement was remembered.
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backTwiceGoesHomeAndCameraButtonCaptures() {
        MainActivity activity = launch();
        // The first back press only toasts and starts nothing. The second starts a HOME-category
        // intent while the activity is not finishing.
        activity.onBackPressed();
        assertEquals("再按一次返回键回到桌面", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted(activity));
        activity.onBackPressed();
        assertTrue(nextStarted(activity).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.paizhao).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, nextStarted(activity).getAction());
    }

    @Test
    public void bannerShowsThreePagesAndScrollsOnlyWhileResumed() {
        // Built without a launch intent, unlike launch().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MZBannerView<?> banner = controller.get().findViewById(R.id.banner);
        ViewPager pager = banner.getViewPager();
        assertEquals(3, pager.getAdapter().getCount());
        // One PAGE_DELAY_MS of looper time brings the pager to item 1. After pause, three more
        // delays leave it at 1, so paging stops while paused.
        ShadowLooper.idleMainLooper(MZBannerView.PAGE_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
        controller.pause();
        ShadowLooper.idleMainLooper(3 * MZBannerView.PAGE_DELAY_MS, TimeUnit.MILLISECONDS);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void mineEntries() {
        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        // loadView shows at once on click and is hidden, with a toast, after 1000 ms of looper
        // time.
        mine.findViewById(R.id.qlhc).performClick();
        assertTrue(mine.loadView.isShow());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertFalse(mine.loadView.isShow());
        assertEquals("清理成功", ShadowToast.getTextOfLatestToast());

        // ids and screens pair up by index: each click must start the class at the same position.
        int[] ids = {R.id.yszc, R.id.yjfk, R.id.about};
        Class<?>[] screens = {WebActivity.class, FeedbackActivity.class, AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            mine.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(mine).getComponent().getClassName());
        }
    }

    @Test
    public void feedbackRefusesEmptyCountsAndCloses() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // An empty commit toasts and keeps the screen open.
        feedback.findViewById(R.id.tv_commit).performClick();
        assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("很好用");
        // The counter shows typed length over 200; three characters give "3/200".
        assertEquals("3/200", ((TextView) feedback.findViewById(R.id.tv_tip)).getText().toString());
        feedback.findViewById(R.id.tv_commit).performClick();
        assertEquals("已提交", ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.isFinishing());
    }

    @Test
    public void aboutAndWebPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(BuildConfig.APP_NAME, ((TextView) about.findViewById(R.id.app_name)).getText().toString());

        MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
        mine.findViewById(R.id.yszc).performClick();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, nextStarted(mine)).setup().get();
        assertEquals("隐私条款", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        String url = shadowOf((android.webkit.WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
        // The corporate name reaches the query string percent-encoded as UTF-8.
        assertTrue(url, url.contains("currencyPrivacyPolicy3.html?appName=MolyCam&corporateName=%E7%A4%BA%E4%BE%8B"));

        // A URL given to showDoc is loaded unchanged, with an empty title.
        WebActivity.showDoc(mine, "http://docs.example/help.html");
        WebActivity doc = Robolectric.buildActivity(WebActivity.class, nextStarted(mine)).setup().get();
        assertEquals("", ((TextView) doc.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://docs.example/help.html", shadowOf((android.webkit.WebView) doc.findViewById(R.id.web)).getLastLoadedUrl());
    }

    /** BasePresenter's rules, read from SPHelper and FileManager through the presenter itself. */
    @Test
    public void presenterRules() {
        // The view methods are empty, so only BasePresenter's own rules are exercised.
        BasePresenter<Object> presenter = new BasePresenter<Object>(RuntimeEnvironment.getApplication()) {
            public void dropView() { }
            public void onActivityResult(int requestCode, int resultCode, Intent data) { }
            public void takeView(Object view, Bundle savedInstanceState) { }
            public void pauseView() { }
            public void resumeView() { }
        };
        SPHelper sp = SPHelper.getInstance(RuntimeEnvironment.getApplication());

        // Free time "2" allows one use that still leaves free time; a second use leaves none. A
        // non-numeric value counts as none.
        sp.setFreeTime("2");
        presenter.useFreeTime();
        assertTrue(presenter.hasFreeTime());
        presenter.useFreeTime();
        assertFalse(presenter.hasFreeTime());
        sp.setFreeTime("two");
        assertFalse(presenter.hasFreeTime());

        // Pay "1" with no VIP days shows ads, and 3 VIP days hide them. Pay "0" shows ads again
        // even for a VIP, and noAdVer "1" hides them.
        sp.setVipDays(0);
        sp.setPay("1");
        assertTrue(presenter.isNeedShowAd());
        sp.setVipDays(3);
        assertTrue(presenter.isVip());
        assertFalse(presenter.isNeedShowAd());
        sp.setPay("0");
        assertTrue(presenter.isNeedShowAd());
        sp.setNoAdVer("1");
        assertFalse(presenter.isNeedShowAd());

        // Each key stays locked until unlock, and lock restores it.
        assertTrue(presenter.isLock("level3"));
        presenter.unlock("level3");
        assertFalse(presenter.isLock("level3"));
        presenter.lock("level3");
        assertTrue(presenter.isLock("level3"));

        // The entry with id 8 and open 1 turns the prompt on, and its msg4 becomes the right text.
        // Without msg fields, the title falls back to "标题".
        sp.setPing("{\"data\":[{\"id\":2,\"open\":0},{\"id\":8,\"open\":1,\"msg1\":\"喜欢吗\",\"msg2\":\"给个好评\",\"msg3\":\"不了\",\"msg4\":\"去评价\"}]}");
        assertTrue(presenter.isPingOpen());
        assertEquals("去评价", presenter.getPingContent().right);
        sp.setPing("{\"data\":[{\"id\":2},{\"id\":8,\"open\":1}]}");
        assertTrue(presenter.isPingOpen());
        assertEquals("标题", presenter.getPingContent().title);
    }

    /** The app's helpers: sizes and rounding, the one-file settings, the video picker. */
    @Test
    public void helperRules() {
        // 1536 / 1024 gives 1.5KB, and 1234567 / 1048576 ≈ 1.177 gives 1.18MB. The double nearest
        // 2.675 lies just below it, and the expected 2.67 is checked with zero tolerance.
        assertEquals("1.5KB", MathUtil.getFileSize(1536));
        assertEquals("1.18MB", MathUtil.getFileSize(1234567));
        assertEquals(2.67, MathUtil.getDecimal(2.675, 2), 0);
        assertEquals("3.00", MathUtil.getPrice(3));

        android.content.Context context = RuntimeEnvironment.getApplication();
        // Unset values read as chess 1 and zhongji false, and setting gaoji leaves zhongji false.
        assertEquals(1, SharedPreferencesUtil.getChess(context));
        SharedPreferencesUtil.setChess(context, 4);
        SharedPreferencesUtil.setGaoji(context, true);
        assertEquals(4, SharedPreferencesUtil.getChess(context));
        assertTrue(SharedPreferencesUtil.getGaoji(context));
        assertFalse(SharedPreferencesUtil.getZhongji(context));

        MineActivity activity = Robolectric.buildActivity(MineActivity.class).setup().get();
        // The third argument comes back as the request code. The started intent wraps the actual
        // pick intent in EXTRA_INTENT, which asks for video with multiple selection allowed.
        PicSelector.selectVideo(activity, 1, 5);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, request.requestCode);
        Intent pick = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }
}
