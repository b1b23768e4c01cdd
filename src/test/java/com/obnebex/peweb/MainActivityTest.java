/*
 * Robolectric tests of MainActivity's startup and update flow. startServer runs once before the
 * class and stopServer after it, and the main activity is destroyed after each test. The tests
 * cover the shell and its event-bus registration, both update-dialog buttons and the
 * "CHECK_UPDATE" value they leave in the "pe" preferences, and which update events open a dialog.
 * They also check HomeFragment's tabs and back handling, the edit result reaching the news page,
 * and fragment switching.
 */
package com.obnebex.peweb;

import static com.obnebex.peweb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.fragment.HomeFragment;
import com.obnebex.peweb.home.DemocracyPage;
import com.obnebex.peweb.home.DemocracyPageNews;
import com.obnebex.peweb.home.NewsPage;
import com.obnebex.peweb.home.ThreedPage;
import com.obnebex.peweb.utils.PreferenceUtil;
import com.obnebex.peweb.utils.update.Upgrader;
import com.obnebex.peweb.utils.update.UpgraderCallBack;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        startServer();
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @After
    public void end() {
        destroyMain();
    }

    /**
     * -1 is the default, so it reads as unset.
     */
    private static int gap() {
        return PreferenceUtil.getValue(RuntimeEnvironment.getApplication(), "pe", "CHECK_UPDATE", -1);
    }

    @Test
    public void startBuildsTheShellWithHomeAndRegisters() {
        MainActivity activity = startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Home") instanceof HomeFragment);
        assertTrue(activity.getSlidingMenu().findViewById(R.id.content_frame) != null);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void updateCheckOffersTheNewerVersionAndCancelKeepsTheGap() throws Exception {
        startMain();
        // The update check completes after startup, so the test waits for a dialog rather than
        // looking for one at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        clickInDialog("以后再说");
        assertFalse(dialog.isShowing());
        // The later button closes the dialog and leaves 1 stored as the gap.
        assertEquals(1, gap());
    }

    @Test
    public void downloadHandsTheUrlToTheDownloaderAndClearsTheGap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gap 0 is stored before start; after the download button, DownloadManager must hold a
        // request for the server's APK URL and the gap must read back as -1.
        PreferenceUtil.saveValue(app, "pe", "CHECK_UPDATE", 0);
        startMain();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        clickInDialog("立即下载");
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = manager.query(new DownloadManager.Query());
        assertTrue(cursor.moveToFirst());
        assertEquals("http://upgrades.example/download/peweb-2.apk",
                cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI)));
        assertEquals(-1, gap());
    }

    /**
     * Posts an UpgraderCallBack carrying the given version and status, aimed at HOME_ACTIVITY. It
     * reports whether the latest dialog changed, comparing by identity with the one recorded
     * before the post, so a dialog opened earlier does not count.
     */
    private static boolean offered(int versionCode, int appStatus) {
        Dialog before = ShadowDialog.getLatestDialog();
        Upgrader upgrader = new Upgrader();
        upgrader.setVersionCode(versionCode);
        upgrader.setAppStatus(appStatus);
        UpgraderCallBack callBack = new UpgraderCallBack();
        callBack.setUpgrader(upgrader);
        callBack.setWhere(UpgraderCallBack.HOME_ACTIVITY);
        EventBus.getDefault().post(callBack);
        return ShadowDialog.getLatestDialog() != before;
    }

    @Test
    public void updateRules() {
        startMain();
        // The four cases share one activity and one stored gap of 1; each compares against the
        // dialog that is latest at its own start.
        PreferenceUtil.saveValue(RuntimeEnvironment.getApplication(), "pe", "CHECK_UPDATE", 1);
        assertFalse("appStatus 1: not past the stored gap", offered(2, 1));
        assertTrue("appStatus 1: past the stored gap", offered(3, 1));
        assertTrue("other statuses: every time", offered(2, 2));
        assertFalse("not newer", offered(1, 2));
    }

    @Test
    public void homeTabsShowEachPageAndBackGoesThroughTheFragment() {
        MainActivity activity = startMain();
        List<BasePage> pages = pages(activity);
        assertTrue(pages.get(0) instanceof NewsPage && pages.get(1) instanceof ThreedPage
                && pages.get(2) instanceof DemocracyPageNews && pages.get(3) instanceof DemocracyPage);
        FrameLayout content = activity.findViewById(R.id.home_content);
        // After start the first page's view is the frame's only content.
        assertSame(pages.get(0).getRootView(), content.getChildAt(0));
        RadioGroup tabs = activity.findViewById(R.id.home_tabs);
        tabs.getChildAt(1).performClick();
        assertSame(pages.get(1).getRootView(), content.getChildAt(0));

        // With canGoBack true, back steps the WebView once and the activity stays; with it false,
        // the key falls through and the activity finishes.
        shadowOf(pages.get(1).webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(pages.get(1).webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(pages.get(1).webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editResultReloadsTheNewsPageAfterTheScreenIsRecreated() {
        startMain();
        // The edit is triggered only after recreation, so the result must reach the new activity:
        // it shows the result text as a toast and reloads that page's WebView once.
        MainActivity activity = main.recreate().get();
        WebView web = pages(activity).get(0).webView;
        ((BasePage.LoginJavaScriptImpl) shadowOf(web).getJavascriptInterface("native"))
                .newsFlashEdit("7", "t", "c", "i0", "i1", "i2", "nm");
        // newsFlashEdit starts the edit screen for a result; answering with code 1 is what
        // triggers the toast and reload.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(edit, 1, new Intent().putExtra("result", "修改成功！"));
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void switchFragmentReplacesTheContentAndTogglesTheMenu() {
        MainActivity activity = startMain();
        Fragment other = new Fragment();
        activity.switchFragment(other);
        // The fragment transaction runs asynchronously, so the main looper is idled before the
        // lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(other, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertTrue(activity.getSlidingMenu().isMenuShowing());
    }
}
