/*
 * Collects share fields into a map under fixed keys and hands that same map to
 * OnekeyShareThemeImpl on show. Because the map is shared rather than copied, a setter called
 * after show still changes what is shared when a platform is picked.
 */
package com.obnebex.peweb.onekeyshare;

import android.content.Context;

import java.util.HashMap;

/** 快捷分享的入口：设置分享内容，再用show()弹出平台列表 */
public class OnekeyShare {

	private final HashMap<String, Object> params = new HashMap<String, Object>();

	public void setTitle(String title) { params.put("title", title); }
	public void setTitleUrl(String titleUrl) { params.put("titleUrl", titleUrl); }
	public void setText(String text) { params.put("text", text); }
	public void setImageUrl(String imageUrl) { params.put("imageUrl", imageUrl); }
	public void setUrl(String url) { params.put("url", url); }
	public void setComment(String comment) { params.put("comment", comment); }
	public void setSite(String site) { params.put("site", site); }

	/** 不使用客户端授权（这里没有授权可关） */
	public void disableSSOWhenAuthorize() {
	}

	public void show(Context context) {
		new OnekeyShareThemeImpl(params).show(context);
	}
}
