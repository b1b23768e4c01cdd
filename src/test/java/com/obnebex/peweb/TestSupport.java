package com.obnebex.peweb;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.fragment.HomeFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Shared test helpers: the server stand-in, waiting on the main looper, photos and a media store. */
public final class TestSupport {

    static StandInServer server;
    static File dataDir;

    /** Starts the server stand-in and points the JVM's HTTP at it, as the README's start does. */
    static void startServer() throws Exception {
        dataDir = Files.createTempDirectory("standin").toFile();
        server = StandInServer.start(0, dataDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    static void stopServer() {
        server.stop();
    }

    static ActivityController<MainActivity> main;

    /** Starts the launcher activity, as Android does. */
    static MainActivity startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Ends it, so that it leaves EventBus before the next test. */
    static void destroyMain() {
        if (main != null) {
            main.pause().stop().destroy();
            main = null;
        }
    }

    static List<BasePage> pages(MainActivity activity) {
        return ((HomeFragment) activity.getSupportFragmentManager().findFragmentByTag("Home")).list;
    }

    /** Clicks the button with that text in the latest dialog. */
    static void clickInDialog(String text) {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until done holds, as background work (HTTP, image loading) comes back. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Writes a small JPEG photo, as a camera or the device's gallery would hold. */
    static String photo(String name) throws Exception {
        File file = new File(Files.createTempDirectory("photos").toFile(), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** The device's media store: its images' file paths; an insert stands for a new camera photo. */
    public static class MediaProvider extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < paths.size(); i++) {
                if (uri.getLastPathSegment().equals("media") || uri.getLastPathSegment().equals("" + i)) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = projection[c].equals("_data") ? paths.get(i) : (Object) i;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            try {
                paths.add(new File(Files.createTempDirectory("camera").toFile(), "camera.jpg").getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return Uri.withAppendedPath(uri, "" + (paths.size() - 1));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Records WebView.postUrl, which Robolectric's WebView does not keep. */
    @Implements(WebView.class)
    public static class ShadowPostingWebView extends ShadowWebView {
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = new String(postData);
        }
    }
}
