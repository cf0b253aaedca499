/*
 * Handles the retry broadcast from the failed-download notification. On the notification_clicked
 * action it restarts the download through the UpdateService held in ServiceHolder, and does
 * nothing once that service has been destroyed.
 */
package cn.talbevia.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.talbevia.service.UpdateService;

public class UpdateClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("notification_clicked")) {
            UpdateService service = ServiceHolder.service;
            if (service != null) {
                service.startDownload();
            }
        }

    }
}
