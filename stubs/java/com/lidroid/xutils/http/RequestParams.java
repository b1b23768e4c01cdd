// Small stand-in for the xUtils library (lidroid), written for this app.
package com.lidroid.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
	// read by HttpUtils: {name, value} pairs; a body value is a String or a File
	public final List<String[]> headers = new ArrayList<String[]>();
	public final List<Object[]> body = new ArrayList<Object[]>();

	public void addHeader(String name, String value) {
		headers.add(new String[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
	}
}
