/*
 * Portrait platform grid with three cells per row, so seven platforms take three rows (3 + 3 + 1).
 */
package com.obnebex.peweb.onekeyshare.themes.classic.port;

import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPage;
import com.obnebex.peweb.onekeyshare.themes.classic.PlatformPageAdapter;

import java.util.ArrayList;

/** 竖屏：每行3格 */
public class PlatformPageAdapterPort extends PlatformPageAdapter {

	public PlatformPageAdapterPort(PlatformPage page, ArrayList<Object> list) {
		super(page, list);
	}

	public int getColumns() {
		return 3;
	}
}
