/*
 * Loads the fixed message-posting page in a WebView with JavaScript on and pulling disabled. All
 * link navigation stays inside the view, and the back button, or the Back key seen by the WebView,
 * finishes the screen.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class MessageBoardAddActivity extends Activity {

	PullToRefreshWebView mPullRefreshWebView;  
	WebView webView;
	TextView tv;
	
	private ImageButton leftImgBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frame_webview);
		
		leftImgBtn = (ImageButton)findViewById(R.id.imgbtn_left);
		leftImgBtn.setImageResource(R.mipmap.back);
		tv = (TextView)findViewById(R.id.txt_title);
		tv.setText("我要留言");
		
		leftImgBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView = mPullRefreshWebView.getRefreshableView();
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.loadUrl("http://service.example/warp/lyb/msgadd.aspx");
		webView.setWebViewClient(new WebViewClient(){
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
		        return true;
		    }
			
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					finish();
				}
				
				return super.shouldOverrideKeyEvent(view, event);
			}
		});
	}
}
