/*
 * Holds the share map and, on show, opens the landscape or portrait platform page according to the
 * context's current orientation. When a platform is chosen, it builds Platform.ShareParams from
 * the map and calls share on that platform.
 */
package com.obnebex.peweb.onekeyshare;

import android.content.Context;
import android.content.res.Configuration;

import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPage;
import com.obnebex.peweb.onekeyshare.themes.classic.land.PlatformPageLand;
import com.obnebex.peweb.onekeyshare.themes.classic.port.PlatformPagePort;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/** 保存分享内容，按屏幕方向弹出平台列表，并分享到选中的平台 */
public class OnekeyShareThemeImpl {

	private final HashMap<String, Object> shareParamsMap;
	/**
	 * Set by show and null before it, so getContext is only meaningful after show.
	 */
	private Context context;

	public OnekeyShareThemeImpl(HashMap<String, Object> shareParamsMap) {
		this.shareParamsMap = shareParamsMap;
	}

	public Context getContext() {
		return context;
	}

	public void show(Context context) {
		// Stored before the page is built because PlatformPage.onCreate reads it back through
		// getContext.
		this.context = context;
		PlatformPage page;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			page = new PlatformPageLand(this);
		} else {
			page = new PlatformPagePort(this);
		}
		page.onCreate();
	}

	public void share(Platform platform) {
		platform.share(new Platform.ShareParams(shareParamsMap));
	}
}
