/*
 * Shows a pull-to-refresh web page loaded from the launching intent's "url" extra, with a back
 * button that finishes the activity. The WebViewClient routes each link the page follows: URLs
 * containing "content", "dzbk" or "kx/read" open in NewsDetailActivity with the URL passed on as
 * "url", and every other link loads in this same view.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class NewsListActivity extends Activity {

	PullToRefreshWebView mPullRefreshWebView;
	WebView webView;
	private ImageButton leftImgBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_webview);

		leftImgBtn = (ImageButton) findViewById(R.id.imgbtn_left);
		leftImgBtn.setImageResource(R.mipmap.back);
		leftImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		// Only pulling down from the top of the page triggers a refresh.
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		webView = mPullRefreshWebView.getRefreshableView();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(getIntent().getStringExtra("url"));
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 新闻正文在详情页打开，其余链接在本页加载
				if (url.contains("content") || url.contains("dzbk") || url.contains("kx/read")) {
					Intent intent = new Intent(NewsListActivity.this, NewsDetailActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				} else {
					view.loadUrl(url);
				}
				// Returning true in both branches stops the WebView from navigating by itself, so
				// the else branch has to load the URL explicitly.
				return true;
			}
		});
	}
}
