/*
 * Title-barred WebView page whose first page depends on the stored credentials. When both user
 * name and password are non-empty they are POSTed to a login page; otherwise a logged-out list
 * loads. The reload handler re-runs initWebView, so after the bridge's login or logout stores new
 * values, a reload shows the matching page. All link clicks are intercepted: own-host links reload
 * in place and others go to an external app. openUrl is a separate helper that launches an
 * external VIEW activity.
 */
package com.obnebex.peweb.home;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.obnebex.peweb.R;
import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.utils.PreferenceUtil;

public class ThreedPage extends BasePage {

	PullToRefreshWebView mPullRefreshWebView;

	private ImageButton leftImgBtn;// 左边按钮
	private TextView titleTv;// 标题

	View view;

	public ThreedPage(Context ct) {
		super(ct);
	}

	@Override
	public View initView(LayoutInflater inflater) {
		view = inflater.inflate(R.layout.frame_webview, null);
		ViewUtils.inject(this, view);
		initTitleBar(view);
		initWebView();
		// The message contents are ignored, and any reload repeats the whole setup, including the
		// credential check.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initWebView();
			}
		};
		return view;
	}

	@Override
	public void initData() {
		
	}

	@Override
	public void initTitleBar(View viewIn) {
		titleTv =(TextView)viewIn.findViewById(R.id.txt_title);
		// Unlike DemocracyPageNews, the title comes from a string resource, not a literal.
		titleTv.setText(R.string.tab_threed_full);
	}

	public void initWebView() {
		mPullRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView = mPullRefreshWebView.getRefreshableView();
		initWebViewSettings();
		webView.addJavascriptInterface(new LoginJavaScriptImpl(), "native");
		// Both values default to empty strings, so a missing preference reads as logged out.
		username = PreferenceUtil.getValue(ct, "user", "tb_user", "");
		password = PreferenceUtil.getValue(ct, "user", "tb_pas", "");
		if (!"".equals(username) && !"".equals(password)) {
			// Both values are percent-encoded into a form body. For example, user "a b" with
			// password "p=1" becomes tb_user=a%20b&tb_pas=p%3D1.
			webView.postUrl("http://wap-service.example/warp/jsjy/android/login.aspx", ("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password)).getBytes());
		} else {
			webView.loadUrl("http://wap-service.example/warp/jsjy/android/outlist.aspx");
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// openOutsideSite returns false only for the listed own hosts, so only those links
				// are loaded in this WebView.
				if (!openOutsideSite(ct, url)) {
					view.loadUrl(url);
				}
				return true;
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					view.loadUrl("file:///android_asset/index03.html");
				} else {
					view.loadUrl("file:///android_asset/index02.html");
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Toast.makeText(ct, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		});
	}

	public void openUrl(String jump_url) {
		// A null or empty URL is ignored. Any other value goes to whatever activity handles VIEW
		// for it.
		if (jump_url == null || jump_url.equals("")) {
			return;
		}
		Uri content_uri_browsers = Uri.parse(jump_url);
		Intent intent = new Intent(Intent.ACTION_VIEW, content_uri_browsers);
		intent.setData(content_uri_browsers);
		// CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
		// browser.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			// Any exception, including no matching activity, is swallowed, so the method returns
			// silently either way.
			ct.startActivity(intent);
		} catch (Exception e) {}
	}

}
