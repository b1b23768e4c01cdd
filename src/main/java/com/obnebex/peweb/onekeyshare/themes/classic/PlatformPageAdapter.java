/*
 * Grid adapter over the platform list: each cell is a centered black TextView showing the
 * platform's name, and subclasses decide how many cells go in a row.
 */
package com.obnebex.peweb.onekeyshare.themes.classic;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import cn.sharesdk.framework.Platform;

/** 平台格子：每格显示平台名称 */
public abstract class PlatformPageAdapter extends BaseAdapter {

	private final ArrayList<Object> list;

	public PlatformPageAdapter(PlatformPage page, ArrayList<Object> list) {
		this.list = list;
	}

	/** 每行的格子数 */
	public abstract int getColumns();

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its style and only has its text reset; convertView is assumed to
		// be a TextView created by this method.
		TextView cell = (TextView) convertView;
		if (cell == null) {
			cell = new TextView(parent.getContext());
			cell.setGravity(Gravity.CENTER);
			cell.setTextColor(Color.BLACK);
			cell.setPadding(10, 30, 10, 30);
		}
		// Every list item must be a Platform, or this cast throws.
		cell.setText(((Platform) list.get(position)).getName());
		return cell;
	}
}
