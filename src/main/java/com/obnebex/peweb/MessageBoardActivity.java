/*
 * Shows the message board page given by the "url" intent extra in a pull-to-refresh WebView, under
 * a fixed title. The back button finishes the screen, and the visible message button opens
 * MessageBoardAddActivity to post a message.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

public class MessageBoardActivity extends Activity {
	
	PullToRefreshWebView mPullRefreshWebView;  
	WebView webView;
	
	String url;
	TextView tv;
	private ImageButton leftImgBtn;
	private Button imgbtnMessage;
	
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
		 super.onCreate(savedInstanceState);  
		 setContentView(R.layout.frame_webview); 
		 
		 leftImgBtn = (ImageButton)findViewById(R.id.imgbtn_left);
		 tv = (TextView)findViewById(R.id.txt_title);
			tv.setText("留言板");
			leftImgBtn.setImageResource(R.mipmap.back);
		// The shared frame_webview layout contains this button, and this screen shows it and
		// repurposes it as the post-a-message action.
		imgbtnMessage = (Button) findViewById(R.id.imgbtn_message);
		imgbtnMessage.setVisibility(View.VISIBLE);
		imgbtnMessage.setText("留言");
		imgbtnMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openMessageBoardAddActivity();
			}
		});
			leftImgBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		 // The URL comes entirely from the caller; no default is applied before loading or logging
		 // it.
		 url = getIntent().getStringExtra("url");
		 
		 mPullRefreshWebView = (PullToRefreshWebView)findViewById(R.id.pull_refresh_webview);  
		 // Unlike the other web screens, this one leaves pulling from the top enabled.
		 mPullRefreshWebView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		 webView = mPullRefreshWebView.getRefreshableView();
		 webView.loadUrl(url);
		 
		 Log.d("MessageBoardActivity", url);
	 }
	 
	 private void openMessageBoardAddActivity(){
	    	Intent intent = new Intent();
			intent.setClass(MessageBoardActivity.this, MessageBoardAddActivity.class);
			startActivity(intent);
	    }
}
