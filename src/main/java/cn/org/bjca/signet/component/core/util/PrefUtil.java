package cn.org.bjca.signet.component.core.util;

import android.content.Context;

/**
 * The SDK's global settings (APP_ID, SERV_URL, CURRENT_MSSP_ID, APP_POLICY, ...), all in one
 * SharedPreferences file.
 */
public class PrefUtil {
    static final String FILE = "signet_settings";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
