/*
 * Starts the secondary activities one at a time with Robolectric, each given its address in the
 * "url" extra. It checks what their WebViews load, which activities they start and how the detail
 * screen's share dialog behaves; each WebView sits inside a PullToRefreshWebView. The democracy
 * test installs the posting WebView shadow to see its login post and calls the bridge's methods by
 * reflection. The last test runs HttpUtils.get against a local HTTP server, expecting the body
 * back or null.
 */
package com.obnebex.peweb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.RadioGroup;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnebex.peweb.utils.update.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String U = "http://wap-portal.example/wap/html/ywyl/content_1.html";

    static <T extends Activity> T start(Class<T> c, String url) {
        // setup() runs create, start and resume, so the WebView has already loaded the extra's
        // address when this returns.
        return Robolectric.buildActivity(c, new Intent().putExtra("url", url)).setup().get();
    }

    static WebView web(Activity a) {
        return ((PullToRefreshWebView) a.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
    }

    static String last(Activity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void newsListAndDetail() {
        NewsListActivity l = start(NewsListActivity.class, "http://a/list.html");
        assertEquals("http://a/list.html", last(l));
        // From a list, a content_ address opens NewsDetailActivity, while a further list page
        // loads in place and starts nothing.
        assertTrue(shadowOf(web(l)).getWebViewClient().shouldOverrideUrlLoading(web(l), U));
        Intent i = next(l);
        assertEquals(NewsDetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(U, i.getStringExtra("url"));
        shadowOf(web(l)).getWebViewClient().shouldOverrideUrlLoading(web(l), "http://a/list_2.html");
        assertEquals("http://a/list_2.html", last(l));
        assertNull(next(l));
        // The detail activity is built from the very intent that the list started.
        NewsDetailActivity d = Robolectric.buildActivity(NewsDetailActivity.class, i).setup().get();
        assertEquals(U, last(d));
        View share = d.findViewById(R.id.imgbtn_message);
        // The share button stays invisible until the page title arrives through the chrome client.
        assertEquals(View.INVISIBLE, share.getVisibility());
        shadowOf(web(d)).getWebChromeClient().onReceivedTitle(web(d), "T");
        assertEquals(View.VISIBLE, share.getVisibility());
    }

    /**
     * A title is delivered first because sharing needs one, and idling lets the dialog show. The
     * grid is the first child of the first child of the dialog's content view.
     */
    static GridView shareGrid(Activity d) {
        shadowOf(web(d)).getWebChromeClient().onReceivedTitle(web(d), "Title");
        d.findViewById(R.id.imgbtn_message).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void shareSendsTitleAndUrl() {
        NewsDetailActivity d = start(NewsDetailActivity.class, U);
        GridView g = shareGrid(d);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Portrait shows three columns, while the landscape test expects six.
        assertEquals(3, g.getNumColumns());
        // Clicking item 0 dismisses the dialog and starts a chooser that wraps an ACTION_SEND. Its
        // text is the title, a space and the address, for example "Title " followed by U.
        g.performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());
        Intent c = next(d);
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent s = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, s.getAction());
        assertEquals("Title " + U, s.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareInLandscapeShowsLandPage() {
        // "+land" switches the resource qualifiers to landscape before the activity is built.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(6, shareGrid(start(NewsDetailActivity.class, U)).getNumColumns());
    }

    @Test
    public void messageBoardOpensAddPage() {
        MessageBoardActivity b = start(MessageBoardActivity.class, "http://a/lyb/list.aspx");
        assertEquals("http://a/lyb/list.aspx", last(b));
        // Here the top button adds a message. The add screen loads its own fixed address, not the
        // list's.
        b.findViewById(R.id.imgbtn_message).performClick();
        Intent i = next(b);
        assertEquals(MessageBoardAddActivity.class.getName(), i.getComponent().getClassName());
        Activity add = Robolectric.buildActivity(MessageBoardAddActivity.class, i).setup().get();
        assertEquals("http://service.example/warp/lyb/msgadd.aspx", last(add));
    }

    @Test
    @Config(shadows = TestSupport.ShadowPostingWebView.class)
    public void democracyEvaluationListsAndLogin() throws Exception {
        String j = "http://service.example/warp/mzcp/jgcp/";
        // Built with no intent, so the activity picks its own start address, the anonymous list.
        DemocracyPageActivity a = Robolectric.buildActivity(DemocracyPageActivity.class).setup().get();
        assertEquals(j + "outnm.html", last(a));
        RadioGroup g = a.findViewById(R.id.democracy_radio);
        g.check(R.id.rb_vote);
        assertEquals(j + "android/outjm.html", last(a));
        Object b = shadowOf(web(a)).getJavascriptInterface("native");
        // After a load error, reloadWebView, run by idling the main looper, loads the current
        // tab's list again rather than the first tab's.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "", "");
        java.lang.reflect.Method r = b.getClass().getMethod("reloadWebView");
        r.setAccessible(true);
        r.invoke(b);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(j + "android/outjm.html", last(a));
        assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "http://b.example/x"));
        assertEquals(j + "android/outjm.html", last(a));
        assertEquals("http://b.example/x", next(a).getDataString());
        // After login through the bridge, the next tab change posts the credentials. The password
        // "p&q" is sent as p%26q.
        java.lang.reflect.Method m = b.getClass().getMethod("login", String.class, String.class);
        m.setAccessible(true);
        m.invoke(b, "u", "p&q");
        g.check(R.id.rb_anonymous_vote);
        TestSupport.ShadowPostingWebView p = Shadow.extract(web(a));
        assertEquals(j + "android/loginnm.aspx", p.postedUrl);
        assertEquals("tb_user=u&tb_pas=p%26q", p.postedData);
    }

    @Test
    public void httpGetReturnsBodyOrNull() throws Exception {
        // Port 0 lets the system pick a free port. /ok answers 200 and every other path answers
        // 404, each with the same two-line body.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] body = "a\nb\n".getBytes();
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        try {
            // The newlines are dropped, so a, newline, b, newline comes back as "ab".
            assertEquals("ab", HttpUtils.get(base + "/ok"));
            // A 404 yields null, and so does a request after the server has stopped.
            assertNull(HttpUtils.get(base + "/missing"));
        } finally {
            s.stop(0);
        }
        assertNull(HttpUtils.get(base + "/ok"));
    }
}
