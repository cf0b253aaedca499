/*
 * Fetches the application's configuration from the server on a worker thread and reports back
 * through the handler. run reads the stored app ID and posts it to m2/getappconfig. On success it
 * stores the returned config and sends message 2024. A non-zero errCode becomes a
 * ServiceException, which the catch sends to the handler through CommonUtil.sendError with the
 * server's errMsg.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import sdk.lib.security.sign.client.core.bean.protocol.AppConfigRequest;
import sdk.lib.security.sign.client.core.bean.protocol.AppConfigResponse;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class AppConfigTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;

    public AppConfigTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {

            AppConfigRequest appConfigRequest = new AppConfigRequest();

            String appId = PrefUtil.getString(context, "APP_ID");

            appConfigRequest.setAppId(appId);

            AppConfigResponse appConfigResponse = HttpUtil.post(context, "m2/getappconfig",
                    JsonUtil.toJson(appConfigRequest), AppConfigResponse.class);
            // Any errCode other than "0" is a failure. The thrown exception is caught at the end
            // of run, so the handler gets the server's errMsg instead of the exception escaping
            // the thread.
            if (!appConfigResponse.getErrCode().equalsIgnoreCase("0")) {
                throw new ServiceException(appConfigResponse.getErrMsg());
            }
            else {

                // The same config string goes to two places: the static map in BaseResultFactory
                // and the OCR_CONFIG preference. The paired time entry is reset to "0" each time.
                BaseResultFactory.stringValues.put("TEMP_OCR_CONFIG", appConfigResponse.getConfig());
                BaseResultFactory.stringValues.put("TEMP_OCR_CURRENT_TIME", String.valueOf(0));
                PrefUtil.putString(context, "OCR_CONFIG", appConfigResponse.getConfig());

                CommonUtil.sendMessage(2024, null, handler);
            }

        } catch (ServiceException exp) {
            CommonUtil.sendError(exp, handler);
        }
    }
}
