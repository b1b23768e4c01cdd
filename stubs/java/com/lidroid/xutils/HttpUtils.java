// Small stand-in for the xUtils library (lidroid), written for this app: multipart requests over HttpURLConnection.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * send() returns nothing here, whereas xUtils' HttpUtils.send returns an HttpHandler for the
 * request.
 */
public class HttpUtils {
	private final Handler main = new Handler(Looper.getMainLooper());

	// onStart here; the request runs on a background thread, the other callbacks come on the main thread
	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		callBack.onStart();
		new Thread(() -> request(method, url, params, callBack)).start();
	}

	@SuppressWarnings("unchecked")
	private <T> void request(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setRequestMethod(method.name());
			for (String[] h : params.headers) c.addRequestProperty(h[0], h[1]);
			if (method != HttpRequest.HttpMethod.GET) upload(c, params, callBack);
			int code = c.getResponseCode();
			if (code >= 300) {
				String msg = c.getResponseMessage();
				main.post(() -> callBack.onFailure(new HttpException(code + " " + msg), msg));
				return;
			}
			ResponseInfo<T> info = new ResponseInfo<T>((T) new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			main.post(() -> callBack.onSuccess(info));
		} catch (IOException e) {
			main.post(() -> callBack.onFailure(new HttpException(e), e.toString()));
		}
	}

	// multipart/form-data body: pieces are byte[] or File, onLoading after each piece
	private void upload(HttpURLConnection c, RequestParams params, RequestCallBack<?> callBack) throws IOException {
		// The body is always multipart here, even when no File was added; xUtils sends a
		// URL-encoded form when there are only plain body parameters.
		String b = "xutils" + System.nanoTime();
		List<Object> pieces = new ArrayList<Object>();
		for (Object[] p : params.body) {
			String head = "--" + b + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
			if (p[1] instanceof File) {
				File f = (File) p[1];
				String type = URLConnection.guessContentTypeFromName(f.getName());
				pieces.add(utf8(head + "; filename=\"" + f.getName() + "\"\r\nContent-Type: "
						+ (type == null ? "application/octet-stream" : type) + "\r\n\r\n"));
				pieces.add(f);
				pieces.add(utf8("\r\n"));
			} else {
				pieces.add(utf8(head + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + p[1] + "\r\n"));
			}
		}
		pieces.add(utf8("--" + b + "--\r\n"));
		long total = 0, done = 0;
		for (Object o : pieces) total += size(o);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
		c.setFixedLengthStreamingMode(total);
		try (OutputStream out = c.getOutputStream()) {
			for (Object o : pieces) {
				if (o instanceof File) Files.copy(((File) o).toPath(), out);
				else out.write((byte[]) o);
				long t = total, d = done += size(o);
				main.post(() -> callBack.onLoading(t, d, true));
			}
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static long size(Object o) {
		return o instanceof File ? ((File) o).length() : ((byte[]) o).length;
	}
}
