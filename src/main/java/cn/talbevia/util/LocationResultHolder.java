/*
 * Static slots filled by LocationHelper's listener before it calls
 * WebviewActivity.returnLocationResult.
 */
package cn.talbevia.util;

import org.json.JSONObject;

public class LocationResultHolder {
    public static Boolean locationSuccess = false;
    public static JSONObject locationResult;
}
