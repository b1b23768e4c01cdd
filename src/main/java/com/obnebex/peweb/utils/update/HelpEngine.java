/*
 * Builds the version-check request for the update endpoint and turns its outcome into an
 * UpgraderCallBack posted on the default EventBus. The caller adds the returned request to a
 * Volley queue. The response listener parses the nested result, checks it with MyJSUtil.isSuccess,
 * and maps the inner data to an Upgrader with fastjson. The success path and the error path each
 * post one callback, including when parsing fails.
 */
package com.obnebex.peweb.utils.update;

import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.JsonRPCRequest;
import com.obnebex.peweb.utils.MyJSUtil;
import com.obnebex.peweb.utils.PeApplication;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpEngine {

    /**
     * where identifies the screen that asked, for example UpgraderCallBack.HOME_ACTIVITY. It is
     * copied into the callback only when upgrade data is found.
     */
    public JsonObjectRequest getAppVersion(String appKey, final int where) {

        JSONObject params = new JSONObject();
        try {
            params.put("appKey", appKey);
            params.put("type", "android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JsonObjectRequest request = new JsonRPCRequest(Constant.UPDATE_URL, "CheckAppVersion", params,

                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Created before parsing so the finally block always has an object to
                        // post. If nothing below fills it, getUpgrader() returns null and
                        // getWhere() returns 0.
                        UpgraderCallBack upgraderCallBack = new UpgraderCallBack();
                        try {
                            // 1、 得到result
                            JSONObject result = null;
                            try {
                                // The top-level result field holds a JSON string rather than an
                                // object, so it is parsed a second time. If the field is missing,
                                // a JSONException goes to the catch below.
                                result = new JSONObject(response.getString("result"));
                                if (result != null) {
                                    // 2、 解析result
                                    if (MyJSUtil.isSuccess(result)) {
                                        // 3、 得到result中的数据
                                        JSONObject resultObj = result.getJSONObject("result");
                                        // An empty inner object means there is no upgrade data, so
                                        // the callback is left empty.
                                        if (resultObj.length() > 0) {
                                            String resultContent = resultObj.toString();
                                            // 4、 解析并设置升级信息
                                            Upgrader upgrader = JSON.parseObject(resultContent, Upgrader.class);
                                            upgraderCallBack.setUpgrader(upgrader);
                                            upgraderCallBack.setWhere(where);

                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                            }
                        } finally {
                            // Posting in finally means subscribers hear back even when parsing
                            // throws.
                            EventBus.getDefault().post(upgraderCallBack);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //连接服务器失败
                        Toast.makeText(PeApplication.getInstance(), "您的手机无法检查版本更新，请到官方网站下载最新版", Toast.LENGTH_SHORT).show();
                        // An empty callback reports the failure the same way as a reply that has
                        // no upgrade data.
                        UpgraderCallBack upgraderCallBack = new UpgraderCallBack();
                        EventBus.getDefault().post(upgraderCallBack);

                    }
                }

        );
        return request;
    }


}
