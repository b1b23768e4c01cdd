// Small stand-in for the AlertView library (bigkoo), written for this app: a plain dialog, Alert style only.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the choices in a plain Android Dialog and ignores the style argument; Style here holds
 * only Alert, whereas the AlertView library also offers ActionSheet.
 */
public class AlertView {
	public enum Style { Alert }

	private final Dialog dialog;
	private final LinearLayout box;

	// buttons: cancel (position -1), then destructive and others (positions 0, 1, ...)
	public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
			Context context, Style style, OnItemClickListener listener) {
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad, pad, pad);
		text(title, 18);
		text(msg, 15);
		if (cancel != null) button(cancel, -1, listener);
		int position = 0;
		for (String[] list : new String[][] { destructive, others })
			if (list != null)
				for (String s : list) button(s, position++, listener);
		dialog.setContentView(box);
	}

	private void text(String s, int sp) {
		if (s == null) return;
		TextView t = new TextView(box.getContext());
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(Color.BLACK);
		box.addView(t);
	}

	private void button(String s, int position, OnItemClickListener listener) {
		Button b = new Button(box.getContext());
		b.setText(s);
		b.setOnClickListener(v -> {
			dialog.dismiss();
			if (listener != null) listener.onItemClick(this, position);
		});
		box.addView(b);
	}

	public AlertView setCancelable(boolean cancelable) {
		dialog.setCancelable(cancelable);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
