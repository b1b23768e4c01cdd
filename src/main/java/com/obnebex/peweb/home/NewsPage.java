/*
 * News home page built from a pull-to-refresh WebView, a radio group of section tabs and a
 * message-board button. Each tab loads its section and records the URL in urlHistory. The bridge's
 * reloadWebView replays urlHistory through mhandler and falls back to a bundled page if it is
 * empty. Link clicks are routed by substring tests: article-like URLs open NewsDetailActivity,
 * index and section URLs stay in the WebView or leave through openOutsideSite, and everything else
 * opens NewsListActivity. A ProgressDialog is shown when each page starts and dismissed when it
 * finishes.
 */
package com.obnebex.peweb.home;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.lidroid.xutils.ViewUtils;
import com.obnebex.peweb.MessageBoardActivity;
import com.obnebex.peweb.R;
import com.obnebex.peweb.base.BasePage;

public class NewsPage extends BasePage {

	private static final String TAG = NewsPage.class.getSimpleName();
	PullToRefreshWebView mPullRefreshWebView;

	private ImageButton leftImgBtn;// 左边按钮
	private RadioGroup newsRadioGroup;
	private TextView titleTv;// 标题
	private Button button;
	/**
	 * The default matches the first URL loaded by initWebView, so a reload before any tab change
	 * returns to the home page.
	 */
	private String urlHistory = "http://wap-portal.example/wap/index.html";

	public NewsPage(Context ct) {
		super(ct);
	}
	@Override
	public View initView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.frame_news_webview, null);
		ViewUtils.inject(this, view);
		initTitleBar(view);
		initWebView(view);
		webView.addJavascriptInterface(new LoginJavaScriptImpl(), "native");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openMessageBoardActivity("http://wap-service.example/warp/lyb/list.aspx");
			}
		});
		newsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Tab ids not listed here reach default and leave both the page and urlHistory
				// unchanged.
				switch (checkedId) {
					case R.id.rb_sy:
						webView.loadUrl("http://wap-portal.example/wap/index.html");
						urlHistory = "http://wap-portal.example/wap/index.html";
						break;
					case R.id.rb_ywyl:
						webView.loadUrl("http://wap-portal.example/wap/html/ywyl/ywyl.html");
						urlHistory = "http://wap-portal.example/wap/html/ywyl/ywyl.html";
						break;
					case R.id.rb_lz:
						webView.loadUrl("http://wap-portal.example/wap/html/lzgz/lzgz.html");
						urlHistory = "http://wap-portal.example/wap/html/lzgz/lzgz.html";
						break;
					case R.id.rb_tp:
						webView.loadUrl("http://wap-service.example/warp/kx/list.aspx");
						urlHistory = "http://wap-service.example/warp/kx/list.aspx";
						break;
					case R.id.rb_kw:
						webView.loadUrl("http://wap-portal.example/wap/html/kw/kw.html");
						urlHistory = "http://wap-portal.example/wap/html/kw/kw.html";
						break;
					default:
						break;
				}
			}
		});

		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message is ignored. A reload always loads the last tab's URL fresh rather
				// than calling WebView.reload, so any in-page navigation since the tab change is
				// lost.
				if (!"".equals(urlHistory)) {
					webView.loadUrl(urlHistory);
				} else {
					webView.loadUrl("file:///android_asset/index02.html");
				}
			}
		};

		return view;
	}

	@Override
	public void initData() {

	}

	@Override
	public void initTitleBar(View viewIn) {
		leftImgBtn = (ImageButton)viewIn.findViewById(R.id.imgbtn_left);
		titleTv = (TextView)viewIn.findViewById(R.id.txt_title);
		leftImgBtn.setImageResource(R.mipmap.back);
		// The back button is given its icon and then hidden, so it takes no space on this
		// top-level page.
		leftImgBtn.setVisibility(View.GONE);
		newsRadioGroup = (RadioGroup)viewIn.findViewById(R.id.news_radio);
		button = (Button)viewIn.findViewById(R.id.rb_ly);
	}

	private void initWebView(View view) {
		mPullRefreshWebView =  (PullToRefreshWebView) view.findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		webView = mPullRefreshWebView.getRefreshableView();
		initWebViewSettings();
		webView.loadUrl("http://wap-portal.example/wap/index.html");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The order of the tests matters. A URL ending kx/read.aspx?id=1 contains both
				// "kx/read" and "kx", and the first test wins, so it opens the detail screen. A
				// URL ending kx/list.aspx matches only "kx" and stays in the WebView when its host
				// is an own host.
				if (url.contains("content") || url.contains("dzbk") || url.contains("kx/read")) {
					openNewsDetailActivity(url);
				} else if (url.contains("index") || url.contains("kx") || url.contains("lzgz")) {
					if (!openOutsideSite(ct, url)) {
						view.loadUrl(url);
					}
				} else {
					// Any link matching none of the substrings opens the list screen. Returning
					// true on every path keeps the WebView from navigating by itself.
					openNewsListActivity(url);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Closes a dialog still open from an earlier start, so redirects or quick tab
				// changes do not stack dialogs.
				if (dialog != null) {
					dialog.dismiss();
				}
				dialog = ProgressDialog.show(view.getContext(), null, "努力加载中，请稍后…");
				dialog.setCancelable(true);// 能关闭dialog
				dialog.setCanceledOnTouchOutside(true);// 点击dialog之外的地方能关闭dialog
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.i(TAG, "-MyWebViewClient->onReceivedError()--");
				Log.i(TAG, errorCode + "");
				Log.i(TAG, urlHistory);
				// Host-lookup failures on this page show index01, while the other pages use
				// index03 for the same case.
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					view.loadUrl("file:///android_asset/index01.html");
				} else {
					view.loadUrl("file:///android_asset/index02.html");
				}
			}
		});
	}

	/**
	 * Passes the URL in the "url" extra, the same way openNewsDetailActivity and
	 * openNewsListActivity in BasePage do.
	 */
	private void openMessageBoardActivity(String url) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(ct, MessageBoardActivity.class);
		ct.startActivity(intent);
	}

}
