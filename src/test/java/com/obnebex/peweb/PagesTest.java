/*
 * Drives the pages of MainActivity's home fragment under Robolectric. Through the shadows of each
 * page's WebView, it checks which address gets loaded or posted, which activity starts and what
 * the JavaScript bridge named "native" does. Each test starts one MainActivity lazily through
 * page(), which keeps the activity and its shadow in fields so that later calls in the same test
 * reuse them. end() tears the activity down after every test. The posting WebView shadow named in
 * the class annotation records postUrl calls, so login posts can be inspected. login() must run
 * before the first page() call.
 */
package com.obnebex.peweb;

import static com.obnebex.peweb.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.home.ThreedPage;
import com.obnebex.peweb.utils.PreferenceUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowPostingWebView.class)
public class PagesTest {
    /**
     * Every expected address is one of these two prefixes plus a path.
     */
    static final String P = "http://wap-portal.example/wap/", S = "http://wap-service.example/warp/";
    /**
     * Null until the first page() call in a test. JUnit 4 makes a new PagesTest instance for each
     * test, so each test gets its own activity.
     */
    MainActivity m;
    ShadowActivity sm;

    @After
    public void end() {
        // Pauses, stops and destroys the activity after every test so that it leaves EventBus
        // before the next test starts.
        destroyMain();
    }

    /**
     * Starts MainActivity on first use and returns the home fragment's page at index i. The tests
     * use indices 0 to 3, and threedOpenUrlStartsBrowser casts index 1 to ThreedPage.
     */
    BasePage page(int i) {
        if (m == null) {
            m = startMain();
            sm = shadowOf(m);
        }
        return pages(m).get(i);
    }

    /**
     * This is the last address given to loadUrl. The shadow records postUrl separately, and post()
     * reads that record.
     */
    static String last(BasePage p) {
        return shadowOf(p.webView).getLastLoadedUrl();
    }

    static WebViewClient client(BasePage p) {
        return shadowOf(p.webView).getWebViewClient();
    }

    static TestSupport.ShadowPostingWebView post(BasePage p) {
        return Shadow.extract(p.webView);
    }

    /**
     * The password holds & and = so that storedLoginIsPosted can check form encoding: p&q=1 must
     * be sent as p%26q%3D1.
     */
    static void login() {
        PreferenceUtil.saveValue(RuntimeEnvironment.getApplication(), "user", "tb_user", "u");
        PreferenceUtil.saveValue(RuntimeEnvironment.getApplication(), "user", "tb_pas", "p&q=1");
    }

    @Test
    public void newsSectionsMessageBoardAndReload() {
        BasePage n = page(0);
        // Page 0 loads the portal's index page as soon as the activity is set up.
        assertEquals(P + "index.html", last(n));
        // Ids and addresses are paired by index. The last button returns to the index page.
        int[] ids = {R.id.rb_ywyl, R.id.rb_lz, R.id.rb_tp, R.id.rb_kw, R.id.rb_sy};
        String[] urls = {P + "html/ywyl/ywyl.html", P + "html/lzgz/lzgz.html", S + "kx/list.aspx",
                P + "html/kw/kw.html", P + "index.html"};
        for (int i = 0; i < ids.length; i++) {
            n.getRootView().findViewById(ids[i]).performClick();
            assertEquals(urls[i], last(n));
        }
        // rb_ly does not load in place. It starts MessageBoardActivity with the board's list
        // address in the "url" extra.
        n.getRootView().findViewById(R.id.rb_ly).performClick();
        Intent i = sm.getNextStartedActivity();
        assertEquals(MessageBoardActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(S + "lyb/list.aspx", i.getStringExtra("url"));
        // Selects a section, fails its load and then calls reloadWebView as the error page's
        // script would. After the main looper idles, the section's page is loaded again, not the
        // error asset.
        n.getRootView().findViewById(R.id.rb_kw).performClick();
        client(n).onReceivedError(n.webView, -2, "", "");
        ((BasePage.LoginJavaScriptImpl) shadowOf(n.webView).getJavascriptInterface("native")).reloadWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(P + "html/kw/kw.html", last(n));
    }

    @Test
    public void newsLinkRouting() {
        BasePage n = page(0);
        // Addresses containing content/, dzbk/ or kx/read.aspx are consumed, so the call returns
        // true, and each one opens NewsDetailActivity with the address as "url".
        String[] detail = {"http://a/content/1.html", "http://a/dzbk/2.html", "http://a/kx/read.aspx?id=3"};
        for (String u : detail) {
            assertTrue(client(n).shouldOverrideUrlLoading(n.webView, u));
            Intent i = sm.getNextStartedActivity();
            assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
            assertEquals(u, i.getStringExtra("url"));
        }
        // Addresses under the two base prefixes load in the same WebView and start nothing.
        for (String u : new String[] {P + "index2.html", S + "kx/list.aspx", P + "html/lzgz/x.html"}) {
            client(n).shouldOverrideUrlLoading(n.webView, u);
            assertEquals(u, last(n));
            assertNull(sm.getNextStartedActivity());
        }
        // An address on another host leaves the previous page loaded and goes out as an intent
        // whose data is that address.
        client(n).shouldOverrideUrlLoading(n.webView, "http://b.example/index.html");
        assertEquals(P + "html/lzgz/x.html", last(n));
        assertEquals("http://b.example/index.html", sm.getNextStartedActivity().getDataString());
        // A list address opens NewsListActivity instead of a detail screen.
        client(n).shouldOverrideUrlLoading(n.webView, "http://a/fg/list.html");
        Intent i = sm.getNextStartedActivity();
        assertEquals(NewsListActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("http://a/fg/list.html", i.getStringExtra("url"));
    }

    @Test
    public void errorPages() throws Exception {
        BasePage n = page(0), t = page(1);
        // Page 0 chooses its error asset by error code, so the two codes lead to different files.
        // Page 1 uses a third file.
        client(n).onReceivedError(n.webView, -2, "", "");
        assertEquals("file:///android_asset/index01.html", last(n));
        client(n).onReceivedError(n.webView, -8, "", "");
        assertEquals("file:///android_asset/index02.html", last(n));
        client(t).onReceivedError(t.webView, -2, "", "");
        assertEquals("file:///android_asset/index03.html", last(t));
        // The first error asset must call native.reloadWebView(), which is the bridge method the
        // reload tests invoke directly.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("index01.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("native.reloadWebView()"));
        }
    }

    @Test
    public void bridgeOfPages() {
        BasePage n = page(0);
        BasePage.LoginJavaScriptImpl b = (BasePage.LoginJavaScriptImpl) shadowOf(n.webView).getJavascriptInterface("native");
        b.login("ann", "pw");
        assertEquals("ann", PreferenceUtil.getValue(m, "user", "tb_user", ""));
        assertEquals("pw", PreferenceUtil.getValue(m, "user", "tb_pas", ""));
        // logout stores empty strings rather than removing the keys, so the default "x" is never
        // returned.
        b.logout();
        assertEquals("", PreferenceUtil.getValue(m, "user", "tb_user", "x"));
        assertEquals("", PreferenceUtil.getValue(m, "user", "tb_pas", "x"));
        b.openNewBrowser("http://b.example/x");
        Intent i = sm.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://b.example/x", i.getDataString());
        b.addkx();
        assertEquals(NewsFlashPubActivity.class.getName(), sm.getNextStartedActivity().getComponent().getClassName());
        b.openNetworkDialog();
        assertEquals(Settings.ACTION_SETTINGS, sm.getNextStartedActivity().getAction());
        // newsFlashEdit starts NewsFlashEditActivity for a result with request code 1. It passes
        // its seven arguments, in order, as the extras named in k.
        b.newsFlashEdit("7", "t", "c", "i0", "i1", "i2", "nm");
        ShadowActivity.IntentForResult r = sm.getNextStartedActivityForResult();
        assertEquals(1, r.requestCode);
        assertEquals(NewsFlashEditActivity.class.getName(), r.intent.getComponent().getClassName());
        String[] k = {"nid", "title", "content", "imgURL0", "imgURL1", "imgURL2", "name"};
        String[] v = {"7", "t", "c", "i0", "i1", "i2", "nm"};
        for (int j = 0; j < k.length; j++) {
            assertEquals(v[j], r.intent.getStringExtra(k[j]));
        }
    }

    @Test
    public void democracyNewsOpensEvaluationOnlyForJgcp() {
        BasePage d = page(2);
        // Page 2 takes over only the jgcp.aspx address, starting DemocracyPageActivity. Any other
        // address returns false, so the WebView loads it itself.
        assertTrue(client(d).shouldOverrideUrlLoading(d.webView, "http://a/mzcp/jgcp.aspx"));
        assertEquals(DemocracyPageActivity.class.getName(), sm.getNextStartedActivity().getComponent().getClassName());
        assertFalse(client(d).shouldOverrideUrlLoading(d.webView, S + "mzcp/other.aspx"));
        assertNull(sm.getNextStartedActivity());
    }

    @Test
    public void otherPagesReloadAndSendOutsideLinksToBrowser() {
        // Start addresses of pages 1 to 3, indexed by i - 1. Reloading after an error must return
        // to these.
        String[] start = {S + "jsjy/android/outlist.aspx", S + "mzcp/index.aspx", S + "mzcp/outnm.html"};
        for (int i = 1; i <= 3; i++) {
            BasePage p = page(i);
            client(p).onReceivedError(p.webView, -2, "", "");
            ((BasePage.LoginJavaScriptImpl) shadowOf(p.webView).getJavascriptInterface("native")).reloadWebView();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(start[i - 1], last(p));
            // Outside links return true, leave the page's address unchanged and are sent out as a
            // view intent.
            assertTrue(client(p).shouldOverrideUrlLoading(p.webView, "http://b.example/x.html"));
            assertEquals(start[i - 1], last(p));
            assertEquals("http://b.example/x.html", sm.getNextStartedActivity().getDataString());
            // Page 2 is skipped here because it returns false for in-site addresses instead of
            // loading them itself.
            if (i != 2) {
                client(p).shouldOverrideUrlLoading(p.webView, S + "y.aspx");
                assertEquals(S + "y.aspx", last(p));
            }
        }
    }

    @Test
    public void withoutLoginPublicListsLoad() {
        // With no stored login, pages 1 and 3 load public lists with GET, and nothing is posted.
        assertEquals(S + "jsjy/android/outlist.aspx", last(page(1)));
        BasePage d = page(3);
        assertEquals(S + "mzcp/outnm.html", last(d));
        // rb_vote switches page 3 to its second public list, still without posting.
        d.getRootView().findViewById(R.id.rb_vote).performClick();
        assertEquals(S + "mzcp/outjm.html", last(d));
        assertNull(post(d).postedUrl);
    }

    @Test
    public void storedLoginIsPosted() {
        // Credentials are stored before page() starts the activity. With them in place, pages 1
        // and 3 post to login addresses instead of loading the public lists.
        login();
        BasePage t = page(1), d = page(3);
        assertEquals(S + "jsjy/android/login.aspx", post(t).postedUrl);
        // The body is form-encoded, so & and = inside the password arrive as %26 and %3D.
        assertEquals("tb_user=u&tb_pas=p%26q%3D1", post(t).postedData);
        assertEquals(S + "mzcp/loginnm.aspx", post(d).postedUrl);
        d.getRootView().findViewById(R.id.rb_vote).performClick();
        assertEquals(S + "mzcp/loginjm.aspx", post(d).postedUrl);
        assertEquals("tb_user=u&tb_pas=p%26q%3D1", post(d).postedData);
    }

    @Test
    public void threedOpenUrlStartsBrowser() {
        ThreedPage t = (ThreedPage) page(1);
        // An empty address starts nothing, while a real one starts a view intent for it.
        t.openUrl("");
        assertNull(sm.getNextStartedActivity());
        t.openUrl("http://b.example/3d");
        Intent i = sm.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://b.example/3d", i.getDataString());
    }
}
