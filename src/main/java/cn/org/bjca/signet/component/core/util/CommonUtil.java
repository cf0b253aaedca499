/*
 * Helpers the tasks share: posting handler messages, reporting a ServiceException through
 * BaseResultFactory, and describing the device. sendError writes ERR_CODE and ERR_MSG before it
 * sends 2111, so whoever handles 2111 finds both in objectValues. getDeviceId keeps its id in the
 * settings through PrefUtil, and getDeviceInfo builds on it, so both give the same id on later
 * calls.
 */
package cn.org.bjca.signet.component.core.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Handler messages and device facts shared by the tasks. */
public class CommonUtil {

    public static void sendMessage(int what, Object obj, Handler handler) {
        // The message is delivered on the handler's own looper, so any thread can call this.
        Message.obtain(handler, what, obj).sendToTarget();
    }

    /** Puts the error into ERR_CODE / ERR_MSG and sends 2111. */
    public static void sendError(ServiceException e, Handler handler) {
        BaseResultFactory.objectValues.put("ERR_CODE", e.getErrorCode());
        BaseResultFactory.objectValues.put("ERR_MSG", e.getMessage());
        sendMessage(2111, null, handler);
    }

    /** An id made on first use and kept in the settings, so it stays the same for this install. */
    public static synchronized String getDeviceId(Context context) {
        // Being synchronized stops two first calls on different threads from creating and storing
        // two different ids.
        String id = PrefUtil.getString(context, "DEVICE_ID");
        if (StringUtil.isEmpty(id)) {
            // Gives 32 hex characters: the random UUID with its dashes removed.
            id = UUID.randomUUID().toString().replace("-", "");
            PrefUtil.putString(context, "DEVICE_ID", id);
        }
        return id;
    }

    /** The device as the server records it; the SIGNET_SDK mark ends the id part of imei. */
    public static Map<String, String> getDeviceInfo(Context context) {
        Map<String, String> info = new LinkedHashMap<String, String>();
        info.put("deviceName", Build.MANUFACTURER + " " + Build.MODEL);
        info.put("imei", getDeviceId(context) + "SIGNET_SDK");
        info.put("osType", "ANDROID");
        info.put("osVersion", Build.VERSION.RELEASE);
        return info;
    }

    /** Milliseconds since the epoch as local date and time; other text is returned as it is. */
    public static String formatTime(String time) {
        try {
            // The time zone is the device default; Locale.CHINA only sets the formatting symbols.
            // Text that is not a valid long, including an overflowing number or null, lands in the
            // catch and is returned unchanged.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(Long.parseLong(time)));
        } catch (NumberFormatException e) {
            return time;
        }
    }
}
