/*
 * Portrait variant of the classic platform page: it requests portrait orientation before the base
 * page sets itself up, and returns the portrait adapter whenever the base page asks for one.
 */
package com.obnebex.peweb.onekeyshare.themes.classic.port;

import com.obnebex.peweb.onekeyshare.OnekeyShareThemeImpl;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPage;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/**
 * 竖排风格，图标层叠与切换的页面
 *
 */
public class PlatformPagePort extends PlatformPage {

	public PlatformPagePort(OnekeyShareThemeImpl impl) {
		super(impl);
	}

	public void onCreate() {
		// The orientation request comes before super.onCreate, so the base setup runs after it.
		requestPortraitOrientation();

		super.onCreate();

	}

	protected PlatformPageAdapter newAdapter(ArrayList<Object> list) {
		return new PlatformPageAdapterPort(this, list);
	}

}
