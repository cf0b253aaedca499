/*
 * Asks the server where a document is to be signed and publishes the answer. run builds a version
 * 2.0 request from the current MSSP ID's stored token, the bundle's document ID and an empty
 * extension parameter, then posts it to m2/getsignlocation. On errCode "0" it calls initDefaults,
 * stores the document status, URL, seal location and seal image in BaseResultFactory, and sends
 * message 2110. Otherwise the server's code and message reach the handler through sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import sdk.lib.security.sign.client.core.bean.protocol.SignLocationRequest;
import sdk.lib.security.sign.client.core.bean.protocol.SignLocationResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class SignLocationTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;
    private Bundle bundle;

    public SignLocationTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        this.bundle = bundle;
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {
            String currentMsspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");

            String docuId = bundle.getString("BUNDLE_KEY_DOCU_ID");

            SignLocationRequest signLocationRequest = new SignLocationRequest();
            // The token is read under the MSSP ID fetched at the start of run, so it matches the
            // currently selected ID.
            String accessToken = PrefStore.getInstance(context).getValue(currentMsspId, "_TOKEN");
            signLocationRequest.setToken(accessToken);
            signLocationRequest.setDocuId(docuId);
            signLocationRequest.setVersion("2.0");
            signLocationRequest.setExtParam("");
            SignLocationResponse getSignLocationResponse = HttpUtil.post(context, "m2/getsignlocation",
                    JsonUtil.toJson(signLocationRequest), SignLocationResponse.class);
            if (!getSignLocationResponse.getErrCode().equalsIgnoreCase("0")) {
                // This exception carries the server's errCode as well as its message, so the
                // handler sees the server's own code.
                throw new ServiceException(getSignLocationResponse.getErrCode(), getSignLocationResponse.getErrMsg());
            }
            else {
                BaseResultFactory.initDefaults();
                BaseResultFactory.objectValues.put("DOCU_STATUS", getSignLocationResponse.getDocuStatus());
                BaseResultFactory.objectValues.put("DOCU_URL", getSignLocationResponse.getDocuUrl());
                // Readers must look up the seal location under this exact key, SEAL_LOCATIONA.
                BaseResultFactory.objectValues.put("SEAL_LOCATIONA", getSignLocationResponse.getSealLocation());
                BaseResultFactory.objectValues.put("DOCU_SEAL_IMAGE", getSignLocationResponse.getDocuSealImage());

                // 2110 is the same success code that the device list and offline sign tasks send
                // after publishing their results.
                CommonUtil.sendMessage(2110, null, handler);

            }

        } catch (ServiceException exp) {
            CommonUtil.sendError(exp, handler);
        }
    }
}
