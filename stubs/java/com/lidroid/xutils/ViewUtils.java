// Small stand-in for the xUtils library (lidroid), written for this app.
package com.lidroid.xutils;

import android.view.View;

public class ViewUtils {
	// xUtils fills @ViewInject/@OnClick members; the app declares none, so there is nothing to do
	public static void inject(Object target, View view) {
	}
}
