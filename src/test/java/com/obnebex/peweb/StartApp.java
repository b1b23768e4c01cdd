/*
 * Starts the local server from TestSupport, launches the activity the manifest marks as launcher
 * and prints the visible text of its screen. It then prints the text of the dialog that the update
 * check raises. The update check runs in the background, so the main looper is run until a dialog
 * exists.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command: the server stand-in, the app pointed at it, and the launcher activity
 * started in Robolectric (the host) as the launcher does. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        System.out.println("Server stand-in on 127.0.0.1:" + TestSupport.server.port() + ", data in " + TestSupport.dataDir);
        Application app = RuntimeEnvironment.getApplication();
        // The activity class comes from the package manager's launch intent, not from a fixed
        // name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Launched " + launcher.getSimpleName() + "; the screen shows:");
        print(activity.getWindow().getDecorView(), "  ");
        // The main looper is run until a dialog appears, or 15 seconds pass and an AssertionError
        // is thrown.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("The update check brought up:");
        print(dialog.getWindow().getDecorView(), "  ");
        TestSupport.stopServer();
    }

    /**
     * Walks the tree depth first and prints each visible TextView with non-empty text. A hidden
     * view skips its whole subtree, and the indent is the same at every depth.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
