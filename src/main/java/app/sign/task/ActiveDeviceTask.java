package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.sign.sdk.client.core.base.model.bean.ActiveCode;
import app.sign.sdk.client.core.base.model.protocol.RegisterRequest;
import app.sign.sdk.client.core.base.model.protocol.RegisterResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.sign.sdk.client.core.base.store.PrefStore;
import cn.org.bjca.signet.component.core.utils.CommonUtil;
import cn.org.bjca.signet.component.core.utils.ContextUtil;
import cn.org.bjca.signet.component.core.utils.HttpUtil;
import cn.org.bjca.signet.component.core.utils.JsonUtil;
import cn.org.bjca.signet.component.core.utils.PrefUtil;
import cn.org.bjca.signet.component.core.utils.StringUtil;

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
        ContextUtil.init(context);
    }

    @Override
    public void run() {
        Looper.prepare();
        String activeCode = bundle.getString("BUNDLE_KEY_ACTIVE_CODE");
        ActiveCode code = JsonUtil.fromJson(activeCode, ActiveCode.class);
        if (code != null && (code.getType().equalsIgnoreCase("ActiveEnterprise")
                || code.getType().equalsIgnoreCase("ActiveEnterpriseOperator"))) {
            request.setType("ENTERPRISE");
        } else {
            request.setType("PERSONAL");
        }
        request.setAppId(PrefUtil.get(context, "APP_ID"));
        try {
            if (code != null) {
                request.setActiveCode(StringUtil.encode(JsonUtil.toJson(code).getBytes("utf-8")));
            } else {
                request.setActiveCode(activeCode);
            }
            request.setDeviceInfo(CommonUtil.getDeviceInfo(context));

            response = HttpUtil.post(context, "m2/regwithauthcode", JsonUtil.toJson(request), RegisterResponse.class);

            if (!response.getCode().equalsIgnoreCase("0")) {
                BaseResultFactory.resultData.put("ERR_CODE", "0x81200001");
                BaseResultFactory.resultData.put("ERR_MSG", response.getMessage());
                CommonUtil.sendMessage(2111, null, handler);
            } else {
                PrefStore.getInstance(context).clear(response.getMsspId());
                PrefStore.getInstance(context).put(response.getMsspId(), "_USER_PHONE", response.getPhone());
                PrefStore.getInstance(context).put(response.getMsspId(), "_USER_NAME", response.getName());
                PrefStore.getInstance(context).put(response.getMsspId(), "_TOKEN", response.getToken());
                PrefUtil.put(context, "APP_POLICY", response.getPolicy());
                PrefUtil.put(context, "CURRENT_MSSP_ID", response.getMsspId());
                BaseResultFactory.resultData.put("USER_MSSPID", response.getMsspId());
                BaseResultFactory.resultData.put("USER_MOBILE", response.getPhone());
                BaseResultFactory.resultData.put("USER_NAME", response.getName());
                CommonUtil.sendMessage(2114, null, handler);
            }

        } catch (Exception e) {
            ServiceException ex = new ServiceException(e.getMessage());
            CommonUtil.sendError(ex, handler);
        }
        Looper.loop();
    }

}
