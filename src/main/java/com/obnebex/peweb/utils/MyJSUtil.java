/*
 * Reads a server reply's status field and returns true only when it is "success". For "failed" or
 * "error" it parses the nested result string as JSON and shows its message in a toast.
 */
package com.obnebex.peweb.utils;

import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJSUtil {

	public static final String TAG = "MyJSUtil";

	/**
	 * 根据返回的json解读成功或失败
	 *
	 */
	public static boolean isSuccess(JSONObject jsonObject) {
		boolean flag = false;
		String result="";
		// A missing status, or a result that won't parse, goes to the catch, which toasts whatever
		// result text was read so far and returns false. Any other status returns false without a
		// toast.
		try {
			String status = jsonObject.getString("status");
			if ("success".equals(status)) {
				flag = true;
			} else if ("failed".equals(status)) {
				result = jsonObject.getString("result");
				JSONObject jsobj = new JSONObject(result);
				LogUtil.info(MyJSUtil.class, "到达=failed");
				Toast.makeText(PeApplication.getInstance(),jsobj.getString("message"),Toast.LENGTH_SHORT ).show();
			} else if ("error".equals(status)) {
				result = jsonObject.getString("result");
				JSONObject jsobj = new JSONObject(result);
				LogUtil.info(MyJSUtil.class, "到达=error");
				Toast.makeText(PeApplication.getInstance(),jsobj.getString("message"),Toast.LENGTH_SHORT ).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			LogUtil.info(MyJSUtil.class,"到达=failed");
			Toast.makeText(PeApplication.getInstance(),result,Toast.LENGTH_SHORT ).show();
		}
		return flag;

	}
}
