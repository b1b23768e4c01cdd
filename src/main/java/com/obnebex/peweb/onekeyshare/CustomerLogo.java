package com.obnebex.peweb.onekeyshare;

import android.graphics.Bitmap;
import android.view.View;

/**
 * 自定义的代表图标。
 * 完全定制的图标和逻辑
 *
 */
public class CustomerLogo{
	/** 图标 */
	public Bitmap logo;

	/** 文字显示要点击对面板才执行点击事件*/
	public String label;

	/** 事件点击后触发的是要执行的回调，随便写什么逻辑都可以
	 * 不管这个代表显示在横展哪个位置都可以立即得到执行*/
	public View.OnClickListener listener;
}
