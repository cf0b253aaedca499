/*
 * Sends a one-shot reactive request to m/reactive carrying the stored app id, the current MSSP id
 * and the device id. The response is never read and failures are only printed, so nothing is
 * reported back to any caller.
 */
package app.sign.task;

import android.content.Context;

import app.model.message.ReactiveRequest;
import app.model.message.ReactiveResponse;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;

public class ReactiveTask implements Runnable {
    private Context context;


    public ReactiveTask(Context context) {
        this.context = context;

    }

    @Override
    public void run() {
        try {
            ReactiveRequest reactiveRequest = new ReactiveRequest();
            reactiveRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
            reactiveRequest.setDeviceId(CommonUtil.getDeviceId(context));
            reactiveRequest.setMsspId(PrefUtil.getString(context, "CURRENT_MSSP_ID"));
            HttpUtil.post(context, "m/reactive", reactiveRequest, ReactiveResponse.class);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
