/*
 * Shows a web voting page in a pull-to-refresh WebView, in one of two modes chosen by a radio
 * group. initWebView loads the page for the checked mode. If credentials are saved, it posts them
 * as a form body to that mode's login page; otherwise it loads that mode's logged-out page. Page
 * script calls back through the JavaScript object named native to save or clear the credentials,
 * open an external URL or the settings screen, or request a reload. A reload goes through mhandler
 * so that initWebView runs on the main thread. The username and password fields are shared state:
 * the script callbacks refresh them, and each load reads them.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.utils.PreferenceUtil;

public class DemocracyPageActivity extends Activity {

	PullToRefreshWebView mPullRefreshWebView;

	private WebView webView;
	/**
	 * Holds the saved credentials. An empty string in either field means logged out, and every
	 * load branch checks this before choosing between the login post and the plain page.
	 */
	private String username;
	private String password;
	private RadioGroup democracyRadioGroup;
	
	private Handler mhandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.frame_democracy_webview);
		  
		  findViewById(R.id.back_IV).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		  });

		// The credentials are read before initWebView because its first load uses them to decide
		// whether to post a login.
		username = PreferenceUtil.getValue(DemocracyPageActivity.this,
				"user", "tb_user", "");
		password = PreferenceUtil.getValue(DemocracyPageActivity.this ,
				"user", "tb_pas", "");
		// The group must be found before initWebView, which reads its checked button to pick the
		// mode.
		democracyRadioGroup = (RadioGroup)findViewById(R.id.democracy_radio);
		initWebView();
		// The handler is created on the main thread, so handleMessage runs initWebView there. Any
		// message triggers a full reload, whatever its what value or data.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				initWebView();
			}
		};
		democracyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each mode change first rebuilds the view through initWebView and then sends the
                // request for the newly checked button.
                switch(checkedId){
                case R.id.rb_anonymous_vote:
                	initWebView();
                	if (!"".equals(username) && !"".equals(password)) {
    					// Uri.encode percent-escapes each value so that characters like & or =
    					// cannot split the form; for example, the password "a&b" is sent as
    					// tb_pas=a%26b.
    					webView.postUrl(
    							"http://service.example/warp/mzcp/jgcp/android/loginnm.aspx",
    							("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password))
    									.getBytes());
    				} else {
    					webView.loadUrl("http://service.example/warp/mzcp/jgcp/outnm.html");
    				}
                	break;

                case R.id.rb_vote:
                	initWebView();
                	if (!"".equals(username) && !"".equals(password)) {
    					webView.postUrl(
    							"http://service.example/warp/mzcp/jgcp/android/loginjm.aspx",
    							("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password))
    									.getBytes());
    				} else {
    					webView.loadUrl("http://service.example/warp/mzcp/jgcp/android/outjm.html");
    				}
                	break;
                }
			}
		});
	}
	
	/**
	 * Fetches the view and its inner WebView, applies the settings, loads the page for the checked
	 * mode, and attaches the script bridge and both clients. It runs at creation, on each mode
	 * change and on each reload request.
	 */
	private void initWebView(){
		mPullRefreshWebView = (PullToRefreshWebView) findViewById(R.id.pull_refresh_webview);
		mPullRefreshWebView.setMode(PullToRefreshBase.Mode.DISABLED);
		webView = mPullRefreshWebView.getRefreshableView();
		initWebViewSettings();
		
		// Any checked id other than the anonymous button, including no selection, falls to the
		// named-vote pages.
		if (R.id.rb_anonymous_vote == democracyRadioGroup.getCheckedRadioButtonId()){
			if (!"".equals(username) && !"".equals(password)) {
				webView.postUrl(
						"http://service.example/warp/mzcp/jgcp/android/loginnm.aspx",
						("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password))
								.getBytes());
			} else {
				webView.loadUrl("http://service.example/warp/mzcp/jgcp/outnm.html");
			}
		}else{
			if (!"".equals(username) && !"".equals(password)) {
				webView.postUrl(
						"http://service.example/warp/mzcp/jgcp/android/loginjm.aspx",
						("tb_user=" + Uri.encode(username) + "&tb_pas=" + Uri.encode(password))
								.getBytes());
			} else {
				webView.loadUrl("http://service.example/warp/mzcp/jgcp/android/outjm.html");
			}
		}
		
		// Page script reaches the LoginJavaScriptImpl methods through the object named native.
		webView.addJavascriptInterface(new LoginJavaScriptImpl(), "native");
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in every case stops the WebView's own loading, so the URL is
				// loaded here only when openOutsideSite returns false.
				if (!BasePage.openOutsideSite(DemocracyPageActivity.this, url)) {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// 当加载网络没连接时，errorCode=-2，
				if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					view.loadUrl("file:///android_asset/index03.html");
				} else {
					view.loadUrl("file:///android_asset/index02.html");
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// Alerts are shown as toasts. confirm() lets the page's alert call return, and
				// returning true suppresses the default dialog.
				Toast.makeText(DemocracyPageActivity.this, message,
						Toast.LENGTH_SHORT).show();
				result.confirm();
				return true;
			}
		});
	}
	

	private void initWebViewSettings() {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		// No caching and no saved form data or passwords, so each load is fetched from the server.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

	/**
	 * Bridge methods are invoked from page script on a thread other than the main one, which is
	 * why reloadWebView posts to mhandler instead of touching the view.
	 */
	private class LoginJavaScriptImpl {
		@JavascriptInterface
		public void login(String un, String pw) {
			// Stores the credentials and then re-reads them into the fields, so the next
			// initWebView posts them.
			PreferenceUtil.saveValue(DemocracyPageActivity.this, "user",
					"tb_user", un);
			PreferenceUtil.saveValue(DemocracyPageActivity.this, "user",
					"tb_pas", pw);
			username = PreferenceUtil.getValue(DemocracyPageActivity.this,
					"user", "tb_user", "");
			password = PreferenceUtil.getValue(DemocracyPageActivity.this,
					"user", "tb_pas", "");
		}

		@JavascriptInterface
		public void logout() {
			// Storing empty strings makes the emptiness checks pick the logged-out pages on later
			// loads.
			PreferenceUtil.saveValue(DemocracyPageActivity.this, "user",
					"tb_user", "");
			PreferenceUtil.saveValue(DemocracyPageActivity.this, "user",
					"tb_pas", "");
			username = PreferenceUtil.getValue(DemocracyPageActivity.this,
					"user", "tb_user", "");
			password = PreferenceUtil.getValue(DemocracyPageActivity.this,
					"user", "tb_pas", "");
		}

		@JavascriptInterface
		public void openNewBrowser(String url) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			startActivity(intent);
		}

		@JavascriptInterface
		public void openNetworkDialog() {
			// Above GINGERBREAD_MR1 (API 10), the general settings screen opens.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_SETTINGS);
				startActivity(intent);
			} else {
				
				// 直接进入手机中的无线网络设置界面
				Intent wifiIntent = new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(wifiIntent);
			}
		}

		@JavascriptInterface
		public void reloadWebView() {
			// handleMessage ignores what and the empty bundle; only the send itself matters.
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.setData(data);
			msg.what = 1;
			mhandler.sendMessage(msg);
		}
	}
}
