package cn.org.bjca.signet.component.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import f.a.a.b.a.a.error.ServiceException;

/** The loading dialog and the tip dialog; both run on the main thread whoever calls them. */
public class DialogUtil {

    public enum DialogType {
        TYPE_TIP
    }

    private static Dialog loading;

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Needs an activity window; other contexts show nothing. */
    public static void showLoading(final Context context) {
        if (!(context instanceof Activity)) {
            return;
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                }
                loading = ProgressDialog.show(context, null, "请稍候...", true, false);
            }
        });
    }

    public static void dismissLoading() {
        onMain(new Runnable() {
            @Override
            public void run() {
                if (loading != null) {
                    loading.dismiss();
                    loading = null;
                }
            }
        });
    }

    /** A tip whose button ends the request: ERR_CODE 0x12200000, the message as ERR_MSG, then 2111. */
    public static void showDialog(final Context context, final String message, final Handler handler, DialogType type) {
        onMain(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CommonUtil.sendError(new ServiceException(message), handler);
                            }
                        })
                        .show();
            }
        });
    }
}
