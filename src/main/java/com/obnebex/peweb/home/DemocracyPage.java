/*
 * Shows the appraisal pages in a WebView and uses a radio group to switch between an anonymous
 * variant and a named one. initWebView reads the stored credentials, then either POSTs them to the
 * chosen variant's login page or loads its logged-out page. The radio listener and the reload
 * handler both re-run initWebView, so a login stored by page script through the bridge takes
 * effect on the next tab switch or reload. Links on the listed own hosts stay in the WebView and
 * other links go to an external app.
 */
package com.obnebex.peweb.home;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.obnebex.peweb.R;
import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.utils.PreferenceUtil;

public class DemocracyPage extends BasePage {

	PullToRefreshWebView mPullRefreshWebView;

	public RadioGroup democracyRadioGroup;
	View view;

	public DemocracyPage(Context ct) {
		super(ct);
	}

	@Override
	public View initView(LayoutInflater inflater) {
		// The order is required: inject, then initTitleBar, then initWebView. initWebView reads
		// democracyRadioGroup's checked id, and the field must already be assigned at that point.
		view = inflater.inflate(R.layout.frame_democracy_webview, null);
		ViewUtils.inject(this, view);
		initTitleBar(view);
		initWebView();
		democracyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					case R.id.rb_anonymous_vote:
						initWebView();
						// The body is form-encoded. A user "a b" with password "x&y" becomes
						// tb_user=a%20b&tb_pas=x%26y, because Uri.encode escapes the separators so
						// they cannot split fields.
						if (!"".equals(username) && !"".equals(password)) {
							webView.postUrl("http://wap-service.example/warp/mzcp/loginnm.aspx", ("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password)).getBytes());
						} else {
							webView.loadUrl("http://wap-service.example/warp/mzcp/outnm.html");
						}
						break;
					case R.id.rb_vote:
						initWebView();
						if (!"".equals(username) && !"".equals(password)) {
							webView.postUrl("http://wap-service.example/warp/mzcp/loginjm.aspx", ("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password)).getBytes());
						} else {
							webView.loadUrl("http://wap-service.example/warp/mzcp/outjm.html");
						}
						break;
					default:
						break;
				}
			}
		});
		// The Handler binds to the thread running initView. A reloadWebView call from the bridge
		// thread therefore runs initWebView on this thread.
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
		democracyRadioGroup = (RadioGroup) viewIn.findViewById(R.id.democracy_radio);
		
	}

	public void initWebView() {
		// Each call fetches the same view and WebView again and reapplies the settings. The
		// WebViewClient and WebChromeClient set below replace the earlier ones instead of adding
		// to them.
		mPullRefreshWebView = (PullToRefreshWebView) view.findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView = mPullRefreshWebView.getRefreshableView();
		initWebViewSettings();
		username = PreferenceUtil.getValue(ct, "user", "tb_user", "");
		password = PreferenceUtil.getValue(ct, "user", "tb_pas", "");
		// Any checked id other than the anonymous button selects the named variant, including -1
		// when nothing is checked.
		if (democracyRadioGroup.getCheckedRadioButtonId() == R.id.rb_anonymous_vote) {
			if (!"".equals(username) && !"".equals(password)) {
				webView.postUrl("http://wap-service.example/warp/mzcp/loginnm.aspx", ("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password)).getBytes());
			} else {
				webView.loadUrl("http://wap-service.example/warp/mzcp/outnm.html");
			}
		} else {
			if (!"".equals(username) && !"".equals(password)) {
				webView.postUrl("http://wap-service.example/warp/mzcp/loginjm.aspx", ("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password)).getBytes());
			} else {
				webView.loadUrl("http://wap-service.example/warp/mzcp/outjm.html");
			}
		}
		webView.addJavascriptInterface(new LoginJavaScriptImpl(), "native");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!openOutsideSite(ct, url)) {
					view.loadUrl(url);
				}
				return true;
            }
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// A host-lookup failure, such as having no DNS while offline, shows one bundled
				// page. Every other error code shows a different bundled page.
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
				// Script alerts become short toasts. Confirming the JsResult lets the blocked
				// script continue.
				Toast.makeText(ct, message, Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		});
	}

}
