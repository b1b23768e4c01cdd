// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK: a fixed list of platforms, each sharing
// through Android's share sheet (see Platform).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	private static final String[] NAMES = {"Wechat", "WechatMoments", "QQ", "SinaWeibo", "Email", "ShortMessage"};

	public static Platform[] getPlatformList(Context context) {
		Platform[] list = new Platform[NAMES.length];
		for (int i = 0; i < NAMES.length; i++) {
			list[i] = new Platform(context, NAMES[i]);
		}
		return list;
	}
}
