/*
 * Keeps itself in a static field and initialises the image loader at start-up. It also owns a
 * lazily created Volley queue, through which requests are tagged, queued and cancelled by tag.
 */
package com.obnebex.peweb.utils;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class PeApplication extends Application {

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	private static PeApplication instance;
	private RequestQueue mRequestQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static PeApplication getInstance() {
		return instance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			// Created on first use with the application context, so the queue does not hold on to
			// an activity.
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public void cancelRequests(Object tag) {
		// Cancelling before anything was queued does nothing rather than creating the queue.
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}
}
