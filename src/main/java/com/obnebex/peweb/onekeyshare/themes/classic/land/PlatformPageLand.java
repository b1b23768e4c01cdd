/*
 * Landscape variant of the classic platform page: it requests landscape orientation before the
 * base page sets itself up, and returns the landscape adapter whenever the base page asks for one.
 */
package com.obnebex.peweb.onekeyshare.themes.classic.land;

import com.obnebex.peweb.onekeyshare.OnekeyShareThemeImpl;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPage;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/**
 * 横排风格，图标层叠与切换的页面
 *
 */
public class PlatformPageLand extends PlatformPage {

	public PlatformPageLand(OnekeyShareThemeImpl impl) {
		super(impl);
	}

	public void onCreate() {
		// The orientation request comes before super.onCreate, so the base setup runs after it.
		requestLandscapeOrientation();
		super.onCreate();
	}

	protected PlatformPageAdapter newAdapter(ArrayList<Object> list) {
		return new PlatformPageAdapterLand(this, list);
	}

}
