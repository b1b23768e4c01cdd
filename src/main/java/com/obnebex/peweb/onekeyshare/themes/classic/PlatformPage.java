/*
 * Builds and shows the platform picker dialog. ShareSDK's platform list fills a grid through the
 * adapter a subclass supplies. Tapping a cell dismisses the dialog and shares to that platform
 * through the impl, while the cancel button only dismisses. When the context is an activity, that
 * activity's requested orientation is overridden while the dialog is open and restored on dismiss.
 */
package com.obnebex.peweb.onekeyshare.themes.classic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.obnebex.peweb.onekeyshare.OnekeyShareThemeImpl;

import java.util.ArrayList;
import java.util.Arrays;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** 平台列表页：一个对话框，格子里是各平台，点一个就分享到它 */
public abstract class PlatformPage {

	private final OnekeyShareThemeImpl impl;
	private Dialog dialog;
	/**
	 * Stays UNSPECIFIED unless a subclass calls one of the request methods before onCreate, which
	 * is the only place it is read.
	 */
	private int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public PlatformPage(OnekeyShareThemeImpl impl) {
		this.impl = impl;
	}

	public void onCreate() {
		Context context = impl.getContext();
		ArrayList<Object> list = new ArrayList<Object>(Arrays.asList(ShareSDK.getPlatformList(context)));
		final PlatformPageAdapter adapter = newAdapter(list);
		GridView grid = new GridView(context);
		grid.setNumColumns(adapter.getColumns());
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// dialog is assigned further down in onCreate, before show, so it is already set
				// by the time any click can arrive.
				dialog.dismiss();
				impl.share((Platform) adapter.getItem(position));
			}
		});
		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.addView(grid);
		layout.addView(cancel);

		dialog = new Dialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		dialog.setContentView(layout);
		if (context instanceof Activity) {
			// 显示期间锁定屏幕方向，关闭后还原
			final Activity activity = (Activity) context;
			// The previous request is captured before it is overridden so that the dismiss
			// listener can restore it, whether the dialog closes by a cell, the cancel button or
			// the back key.
			final int old = activity.getRequestedOrientation();
			activity.setRequestedOrientation(orientation);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface d) {
					activity.setRequestedOrientation(old);
				}
			});
		}
		dialog.show();
	}

	/**
	 * The adapter a subclass returns decides the grid's column count.
	 */
	protected abstract PlatformPageAdapter newAdapter(ArrayList<Object> list);

	protected void requestPortraitOrientation() {
		orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	protected void requestLandscapeOrientation() {
		orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}
}
