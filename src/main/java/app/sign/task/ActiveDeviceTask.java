/*
 * Registers the device with the server using an activation code taken from the bundle. The parsed
 * code picks the enterprise or personal type, then the request is posted to m2/regwithauthcode. On
 * success the returned phone, name and token are stored in PrefStore under the returned msspId,
 * and the policy and current msspId go into PrefUtil. Results reach the caller through the static
 * BaseResultFactory maps plus a handler message: 2114 on success, 2111 on a server error, or
 * sendError on an exception. The other tasks here read the CURRENT_MSSP_ID, APP_POLICY and _TOKEN
 * values written by this one.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.model.info.ActiveCode;
import app.sign.sdk.client.core.base.model.protocol.RegisterRequest;
import app.sign.sdk.client.core.base.model.protocol.RegisterResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

public class ActiveDeviceTask implements Runnable, StorageConstants {

    private Context context;
    private Handler handler;
    private Bundle bundle;
    private RegisterRequest request = new RegisterRequest();
    private RegisterResponse response;

    public ActiveDeviceTask(Context context, Handler callHandler, Bundle bundle) {

        this.context = context;
        this.handler = callHandler;
        this.bundle = bundle;
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        // Gives this worker thread its own Looper, which Android allows only once per thread, so
        // each task needs a thread that has no Looper yet.
        Looper.prepare();
        String activeCode = bundle.getString("BUNDLE_KEY_ACTIVE_CODE");
        ActiveCode code = JsonUtil.fromJson(activeCode, ActiveCode.class);
        // The type match ignores case, so "activeenterprise" also yields ENTERPRISE; a code that
        // fails to parse falls to PERSONAL.
        if (code != null && (code.getActiveType().equalsIgnoreCase("ActiveEnterprise")
                || code.getActiveType().equalsIgnoreCase("ActiveEnterpriseOperator"))) {
            request.setType("ENTERPRISE");
        } else {
            request.setType("PERSONAL");
        }
        request.setAppId(PrefUtil.getString(context, "APP_ID"));
        try {
            // A parsed code is serialized again and its UTF-8 bytes are encoded; an unparsable
            // value is sent exactly as received.
            if (code != null) {
                request.setActiveCode(StringUtil.encode(JsonUtil.toJson(code).getBytes("utf-8")));
            } else {
                request.setActiveCode(activeCode);
            }
            request.setDeviceInfo(CommonUtil.getDeviceInfo(context));

            response = HttpUtil.post(context, "m2/regwithauthcode", JsonUtil.toJson(request), RegisterResponse.class);

            // Any errCode other than "0" counts as failure; the error code is always 0x81200001,
            // with the server's message.
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                BaseResultFactory.objectValues.put("ERR_CODE", "0x81200001");
                BaseResultFactory.objectValues.put("ERR_MSG", response.getErrMsg());
                CommonUtil.sendMessage(2111, null, handler);
            } else {
                // Clears whatever was stored for this msspId before writing, so values from an
                // earlier activation of the same id do not survive.
                PrefStore.getInstance(context).clear(response.getMsspId());
                PrefStore.getInstance(context).putValue(response.getMsspId(), "_USER_PHONE", response.getPhone());
                PrefStore.getInstance(context).putValue(response.getMsspId(), "_USER_NAME", response.getName());
                PrefStore.getInstance(context).putValue(response.getMsspId(), "_TOKEN", response.getToken());
                PrefUtil.putString(context, "APP_POLICY", response.getPolicy());
                PrefUtil.putString(context, "CURRENT_MSSP_ID", response.getMsspId());
                BaseResultFactory.objectValues.put("USER_MSSPID", response.getMsspId());
                BaseResultFactory.objectValues.put("USER_MOBILE", response.getPhone());
                BaseResultFactory.objectValues.put("USER_NAME", response.getName());
                CommonUtil.sendMessage(2114, null, handler);
            }

        } catch (Exception e) {
            ServiceException ex = new ServiceException(e.getMessage());
            CommonUtil.sendError(ex, handler);
        }
        // quitSafely before loop lets loop handle the messages already due and then return, so run
        // still ends.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

}
