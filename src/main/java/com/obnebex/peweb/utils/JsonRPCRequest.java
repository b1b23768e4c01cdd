/*
 * Volley JSON request whose body is a JSON-RPC style envelope of id, method name and the caller's
 * params object. The envelope is built once in the constructor and passed to JsonObjectRequest
 * together with the two listeners.
 */
package com.obnebex.peweb.utils;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRPCRequest extends JsonObjectRequest {
    // json请求的字段
    private static final String JSONRPC_PARAM_ID = "id";
    private static final String JSONRPC_PARAM_METHOD = "method";
    private static final String JSONRPC_PARAM_PARAMETERS = "params";

    /**
     * json的请求
     *
     * @param url       请求的url
     * @param method    方法名
     * @param jsonRequest json参数
     * @param listener  响应执行者
     * @param errorListener 错误相应执行者
     */
    public JsonRPCRequest(String url, final String method, final JSONObject jsonRequest,
                          Response.Listener<JSONObject> listener,
                          Response.ErrorListener errorListener) {
        // The body is an anonymous JSONObject subclass filled in its instance initializer, because
        // statements cannot run before the super(...) call.
        super(url, new JSONObject() {
            {
                try {
                    // 每次请求使用随机的UUID作为id
                    String uuid = UUID.randomUUID().toString();
                    // putOpt skips a null value, so a null method or a null jsonRequest leaves
                    // that key out of the body.
                    putOpt(JSONRPC_PARAM_ID, uuid);
                    putOpt(JSONRPC_PARAM_METHOD, method);
                    putOpt(JSONRPC_PARAM_PARAMETERS, jsonRequest);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, listener, errorListener);

    }
}
