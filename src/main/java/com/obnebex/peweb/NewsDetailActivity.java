/*
 * Shows a news page from the "url" intent extra and offers sharing once the page has a title. A
 * missing URL shows a toast and finishes without building the WebView. onReceivedTitle records the
 * title and reveals the share button, and showShare builds an OnekeyShare from the URL and that
 * title. Both the back button and the Back key destroy the WebView.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnebex.peweb.onekeyshare.OnekeyShare;

public class NewsDetailActivity extends Activity {

	private PullToRefreshWebView mPullRefreshWebView;

	private ImageButton leftImgBtn;
	private WebView webView;
	private String url;
	private String mTitle;
	private Button imgbtn_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_webview);

		leftImgBtn = (ImageButton) findViewById(R.id.imgbtn_left);
		imgbtn_message = (Button) findViewById(R.id.imgbtn_message);
		
		// Hidden at first and revealed by onReceivedTitle, so sharing starts only after a title
		// has arrived.
		imgbtn_message.setVisibility(View.INVISIBLE);
		imgbtn_message.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showShare();
			}
		});
		leftImgBtn.setImageResource(R.mipmap.back);
		leftImgBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.destroy();
				finish();
			}
		});

		url = getIntent().getStringExtra("url");
		if (null == url) {
			Toast.makeText(NewsDetailActivity.this, "获取url失败，请检查您的网络",
					Toast.LENGTH_SHORT).show();
			finish();
		} else {
			// Starts empty, so the share text falls back to the app name until a title arrives.
			mTitle = "";
			mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
			mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);

			webView = mPullRefreshWebView.getRefreshableView();
			webView.getSettings().setJavaScriptEnabled(true);
			webView.loadUrl(url);
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					view.loadUrl(url);
					return true;
				}
			});
			
			webView.setWebChromeClient(new WebChromeClient(){
				
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					
					imgbtn_message.setVisibility(View.VISIBLE);
					mTitle = title;
				}
				
			});
		}
	}
	
	/**
	 * Fills the share sheet: the title is the app name, the text and comment use the page title or
	 * the app name when that is empty, and the link is the page URL or a fixed fallback when that
	 * is empty.
	 */
	private void showShare (){
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize(); 

		 // title标题
		 oks.setTitle(getString(R.string.app_name));
		 // titleUrl是标题的网络链接
		 String shareUrl = (null == url || "".equals(url)) ? "http://www.pgyer.com/app0" : url;
		 
		 oks.setTitleUrl(shareUrl);
		 // text是分享文本
		 String shareText = (null == mTitle || "".equals(mTitle)) ? getString(R.string.app_name) : mTitle;
		 oks.setText(shareText);
		 //分享网络图片，按栏目选择
		 String iconUrl;

		 // Only the first substring that matches, in the listed order, picks the image. For
		 // example, a URL containing both "spxw" and "kx" gets the sp image, and a URL matching
		 // none gets the default mr image.
		 if (url.contains("spxw")) {
			 iconUrl = "http://news.example/wap/images/sp.jpg";
			}else if (url.contains("ywyl")) {
				iconUrl = "http://news.example/wap/images/yw.jpg";
			}else if (url.contains("tpxw")) {
				iconUrl = "http://news.example/wap/images/tpxw.jpg";
			}else if (url.contains("jlsc")) {
				iconUrl = "http://news.example/wap/images/jl.jpg";
			}else if (url.contains("dzbk")) {
				iconUrl = "http://news.example/wap/images/kw.jpg";
			}else if (url.contains("fg")) {
				iconUrl = "http://news.example/wap/images/fgbg.jpg";
			}else if (url.contains("lzgz")) {
				iconUrl = "http://news.example/wap/images/lz.jpg";
			}else if (url.contains("kx")) {
				iconUrl = "http://news.example/wap/images/kx.jpg";
			}else{
				iconUrl = "http://news.example/wap/images/mr.jpg";
			}
		 
		 oks.setImageUrl(iconUrl);
		 oks.setUrl(null == url || "".equals(url) ? "https://www.pgyer.com/app0" : url);
		 // comment是我对这条分享的评论
		 String comment = (null == mTitle || "".equals(mTitle)) ? getString(R.string.app_name) : mTitle;
		 oks.setComment(comment);
		 // site是分享此内容的网站名称
		 oks.setSite(getString(R.string.app_name));
		 oks.setUrl(null == url || "".equals(url) ? "https://www.pgyer.com/app0" : url);
		 
		 //启动分享GUI    
		 oks.show(NewsDetailActivity.this);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key destroys the WebView before the default handling finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			webView.destroy();
		}
		return super.onKeyDown(keyCode, event);
	}
}
