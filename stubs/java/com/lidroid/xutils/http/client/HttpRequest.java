// Small stand-in for the xUtils library (lidroid), written for this app.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod { GET, POST }
}
