/*
 * Stand-in for the DCloud H5+ host (not served): runs a plug-in's kept callback in its page.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;

    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        webview.evalJS("window.h5plusCallback && window.h5plusCallback(" + JSONObject.quote(callbackId) + ", "
                + status + ", " + message + ", " + keepCallback + ");");
    }
}
