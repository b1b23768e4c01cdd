package com.obnebex.peweb.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 分享定制的回调接口 */
public interface ShareContentCustomizeCallback {
	/** 定制分享的方法 */
	public void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
