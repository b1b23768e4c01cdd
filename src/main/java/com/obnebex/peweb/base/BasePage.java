/*
 * Abstract base for pages that each own a WebView. The constructor inflates the root view through
 * the subclass's initView, which is expected to set webView and mhandler because the helpers and
 * the script bridge use them. LoginJavaScriptImpl is the object subclasses expose to page script.
 * Its login and logout store credentials in the "user" preferences file, and the pages read that
 * file back to choose between a logged-in POST and an anonymous page. reloadWebView only posts
 * message 1 to mhandler, so each subclass decides what a reload means.
 */
package com.obnebex.peweb.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obnebex.peweb.NewsDetailActivity;
import com.obnebex.peweb.NewsFlashEditActivity;
import com.obnebex.peweb.NewsFlashPubActivity;
import com.obnebex.peweb.NewsListActivity;
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.PreferenceUtil;

import java.util.Arrays;

public abstract class BasePage {

	protected Context ct;
	private View view;
	public WebView webView;

	public ProgressDialog dialog;
	public Handler mhandler;
	public String username;
	public String password;
	public class LoginJavaScriptImpl {
		@JavascriptInterface
		public void login(String username, String password) {
			PreferenceUtil.saveValue(ct, "user", "tb_user", username);
			PreferenceUtil.saveValue(ct, "user", "tb_pas", password);
		}
		@JavascriptInterface
		public void logout() {
			// Logout writes empty strings instead of removing the keys. The pages treat an empty
			// user name or password as logged out.
			PreferenceUtil.saveValue(ct, "user", "tb_user", "");
			PreferenceUtil.saveValue(ct, "user", "tb_pas", "");
		}

		@JavascriptInterface
		public void openNewBrowser(String url) {
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			Uri content_url = Uri.parse(url);
			i.setData(content_url);
			ct.startActivity(i);
		}

		@JavascriptInterface
		public void addkx() {
			Intent intent = new Intent();
			intent.setClass(ct, NewsFlashPubActivity.class);
			ct.startActivity(intent);
		}

		@JavascriptInterface
		public void openNetworkDialog() {
			// GINGERBREAD_MR1 is API 10, so API 11 and later open the general Settings screen and
			// older devices open the wireless settings.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) { // Honeycomb and later
				ct.startActivity(new Intent(Settings.ACTION_SETTINGS));
			} else {
				ct.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		}

		@JavascriptInterface
		public void reloadWebView() {
			// The Bundle is empty and the handlers shown ignore msg.what, so this message only
			// signals that a reload is wanted.
			Message msg = new Message();
			Bundle data = new Bundle();
			msg.setData(data);
			msg.what = 1;
			mhandler.sendMessage(msg);
		}

		@JavascriptInterface
		public void newsFlashEdit(String nid, String title, String content, String imgURL0, String imgURL1, String imgURL2, String name) {
			Intent intent = new Intent(ct, NewsFlashEditActivity.class);
			intent.putExtra("nid", nid);
			intent.putExtra("title", title);
			intent.putExtra("content", content);
			intent.putExtra("imgURL0", imgURL0);
			intent.putExtra("imgURL1", imgURL1);
			intent.putExtra("imgURL2", imgURL2);
			intent.putExtra("name", name);
			((Activity)ct).startActivityForResult(intent, Constant.KX_EDIT);
		}
	}

	/**
	 * initView runs inside this constructor, before subclass field initializers. A subclass field
	 * with an initializer therefore gets its declared value only after initView returns.
	 */
	public BasePage(Context ct) {
		this.ct = ct;
		LayoutInflater inflater = (LayoutInflater)ct.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.view = initView(inflater);
	}
	public View getRootView() {
		return view;
	}

	public abstract View initView(LayoutInflater inflater);

	public abstract void initTitleBar(View viewIn);

	public abstract void initData();

	protected void openNewsDetailActivity(String url) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(ct, NewsDetailActivity.class);
		ct.startActivity(intent);
	}

	protected void openNewsListActivity(String url) {
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.setClass(ct, NewsListActivity.class);
		ct.startActivity(intent);
	}

	/** 本站链接返回 false，在内嵌网页中打开；其他网站的链接交给浏览器，其网页便调用不到 native 接口 */
	public static boolean openOutsideSite(Context ct, String url) {
		// The host must match exactly. A URL with no host, such as a file: URL, yields null, which
		// is not in the list, so it is sent to the external VIEW intent.
		Uri uri = Uri.parse(url);
		if (Arrays.asList("wap-portal.example", "wap-service.example", "service.example").contains(uri.getHost())) {
			return false;
		}
		try {
			ct.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void initWebViewSettings() {
		// Must be called after a subclass has set webView. LOAD_NO_CACHE sends every load to the
		// network.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}

}
