// Stand-in for ShareSDK's cn.sharesdk.framework.Platform: no social platform can be reached here,
// so share() hands the title, text and URL to Android's own share sheet.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

public class Platform {

	/** What to share: title, titleUrl, text, imageUrl, url, comment, site. */
	public static class ShareParams {
		private final HashMap<String, Object> params;

		public ShareParams(HashMap<String, Object> params) {
			this.params = new HashMap<String, Object>(params);
		}

		public String getTitle() { return (String) params.get("title"); }
		public String getText() { return (String) params.get("text"); }
		public String getUrl() { return (String) params.get("url"); }
	}

	private final Context context;
	private final String name;

	public Platform(Context context, String name) {
		this.context = context;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void share(ShareParams sp) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, sp.getTitle())
				.putExtra(Intent.EXTRA_TEXT, sp.getText() + " " + sp.getUrl());
		Intent chooser = Intent.createChooser(intent, name);
		if (!(context instanceof Activity)) {
			chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(chooser);
	}
}
