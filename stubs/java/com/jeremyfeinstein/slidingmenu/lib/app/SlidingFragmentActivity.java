// Small stand-in for the SlidingMenu library's SlidingFragmentActivity, written for this app.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
	private SlidingMenu menu;

	// the menu becomes the window's content on first use, so requestWindowFeature may come before
	public SlidingMenu getSlidingMenu() {
		if (menu == null) super.setContentView(menu = new SlidingMenu(this));
		return menu;
	}

	public void setBehindContentView(int layoutRes) {
		getSlidingMenu().setBehindContent(LayoutInflater.from(this).inflate(layoutRes, menu, false));
	}

	@Override
	public void setContentView(int layoutRes) {
		getSlidingMenu().setContent(LayoutInflater.from(this).inflate(layoutRes, menu, false));
	}
}
