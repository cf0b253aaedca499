/*
 * Asks the server to remove one device from the current user's account. run posts the
 * BUNDLE_KEY_DEVICE_ID value with the stored token to m2/removeuserdevice and reads the reply as a
 * plain BaseResponse. On errCode "0" it calls BaseResultFactory.initDefaults and sends message
 * 2110 with no extra result. Failures reach the handler through CommonUtil.sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import app.model.message.BaseResponse;
import app.sign.sdk.mssp.client.core.bean.message.RemoveDeviceRequest;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;

public class RemoveDeviceTask implements Runnable {

    private Context context;
    private Bundle args;
    private Handler handler;

    public RemoveDeviceTask(Context context, Handler handler, Bundle args) {
        this.context = context;
        this.handler = handler;
        this.args = args;
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            RemoveDeviceRequest removeDeviceRequest = new RemoveDeviceRequest();
            String MSSP_ID = PrefUtil.getString(context, "CURRENT_MSSP_ID");
            // The device id is passed on exactly as the Bundle holds it. The token belongs to the
            // user in CURRENT_MSSP_ID, not to the device being removed.
            removeDeviceRequest.setDeviceId(args.getString("BUNDLE_KEY_DEVICE_ID"));
            removeDeviceRequest.setToken(PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN"));
            removeDeviceRequest.setVersion("2.0");
            BaseResponse removeDeviceResponse = HttpUtil.post(context, "m2/removeuserdevice", JsonUtil.toJson(removeDeviceRequest), BaseResponse.class);
            if (removeDeviceResponse.getErrCode().equalsIgnoreCase("0")) {

                // Success carries no payload, but initDefaults is still called before the message
                // is sent.
                BaseResultFactory.initDefaults();
                CommonUtil.sendMessage(2110, null, handler);
            } else {
                throw new ServiceException(removeDeviceResponse.getErrMsg());
            }

        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        }
    }
}
