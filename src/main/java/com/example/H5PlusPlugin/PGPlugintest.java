/*
 * H5+ plugin methods called from page scripts. openWebview starts WebviewActivity and remembers
 * the caller's webview and callback id. update starts UpdateService with a download URL. backToH5
 * later sends {type, params} to the remembered callback. Both remembered values are static, so
 * events reach whichever page called openWebview last.
 */
package com.example.H5PlusPlugin;

import android.app.Activity;
import android.content.Intent;

import cn.talbevia.activity.WebviewActivity;
import cn.talbevia.service.UpdateService;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * H5+ 插件：打开原生 WebView 页面、下载升级包，并把页面事件回传给 H5+ 页面
 */
public class PGPlugintest extends StandardFeature {
    /**
     * Stays null until openWebview runs, and backToH5 does nothing before then.
     */
    private static IWebview callbackWebview;
    private static String callbackId;

    /**
     * @param array [callbackId, url]
     */
    public void openWebview(IWebview pWebview, JSONArray array) {
        callbackWebview = pWebview;
        // optString gives an empty string instead of throwing when an element is missing.
        callbackId = array.optString(0);
        Activity activity = pWebview.getActivity();
        Intent intent = new Intent(activity, WebviewActivity.class);
        intent.putExtra("redirectUrl", array.optString(1));
        activity.startActivity(intent);
    }

    /**
     * @param array [downloadUrl]
     */
    public void update(IWebview pWebview, JSONArray array) {
        Activity activity = pWebview.getActivity();
        Intent intent = new Intent(activity, UpdateService.class);
        intent.putExtra("downloadUrl", array.optString(0));
        activity.startService(intent);
    }

    /**
     * 以 {type, params} 调用 openWebview 时保留的回调
     */
    public static void backToH5(String type, JSONObject params) {
        if (callbackWebview == null) {
            return;
        }
        JSONObject message = new JSONObject();
        try {
            message.put("type", type);
            message.put("params", params);
        } catch (JSONException e) {
            // If a put fails, the partly built message is still sent.
            e.printStackTrace();
        }
        JSUtil.execCallback(callbackWebview, callbackId, message, JSUtil.OK, true);
    }
}
