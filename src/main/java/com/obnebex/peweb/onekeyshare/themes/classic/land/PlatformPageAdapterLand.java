/*
 * Landscape platform grid with six cells per row, so ten platforms fill two rows (6 + 4).
 */
package com.obnebex.peweb.onekeyshare.themes.classic.land;

import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPage;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/** 横屏：每行6格 */
public class PlatformPageAdapterLand extends PlatformPageAdapter {

	public PlatformPageAdapterLand(PlatformPage page, ArrayList<Object> list) {
		super(page, list);
	}

	public int getColumns() {
		return 6;
	}
}
