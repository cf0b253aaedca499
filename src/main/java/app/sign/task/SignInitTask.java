package app.sign.task;

import android.content.Context;
import android.os.Handler;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.sign.sdk.client.core.base.model.protocol.BaseRequest;
import app.sign.sdk.client.core.base.model.protocol.KeyStateRequest;
import app.sign.sdk.client.core.base.model.protocol.KeyStateResponse;
import app.sign.sdk.client.core.base.model.protocol.SignInitRequest;
import app.sign.sdk.client.core.base.model.protocol.SignInitResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.sign.sdk.client.core.base.store.PrefStore;
import cn.org.bjca.signet.component.core.utils.CommonUtil;
import cn.org.bjca.signet.component.core.utils.ContextUtil;
import cn.org.bjca.signet.component.core.utils.HttpUtil;
import cn.org.bjca.signet.component.core.utils.JsonUtil;
import cn.org.bjca.signet.component.core.utils.PrefUtil;

public class SignInitTask implements Runnable, StorageConstants {

    private Context context;
    private Handler handler;
    private String msspId;
    private String signContent;

    public SignInitTask(Context context, Handler handler, String signContent) {

        this.context = context;
        this.handler = handler;
        this.signContent = signContent;
        msspId = PrefUtil.get(context, "CURRENT_MSSP_ID");
        ContextUtil.init(context);
    }

    @Override
    public void run() {
        try {

            String token = PrefStore.getInstance(context).get(msspId, "_TOKEN");
            BaseRequest request = new KeyStateRequest();
            request.setToken(token);
            KeyStateResponse keyStateResponse = HttpUtil.post(context, "m2/getuserkeystate",
                    request, KeyStateResponse.class);
            if (keyStateResponse.getKeyState().equalsIgnoreCase("PIN_LOCKED")) {
                throw new ServiceException("密钥已冻结,请 " + CommonUtil.formatTime(keyStateResponse.getLockTime()) + "后重试");
            }
            if (keyStateResponse.getCode().equalsIgnoreCase("0")) {
                SignInitRequest req = new SignInitRequest();
                req.setToken(token);
                req.setVersion("2.0");
                req.setMsspId(signContent);
                SignInitResponse response = HttpUtil.post(context, "m2/signinit",
                        req, SignInitResponse.class);
                if (response.getCode().equalsIgnoreCase("0")) {
                    BaseResultFactory.tempData.put("TEMP_SIGNINIT_RESULT", JsonUtil.toJson(response));
                    CommonUtil.sendMessage(2118, null, handler);
                    return;
                } else {
                    throw new ServiceException(response.getCode(), response.getMessage());
                }
            } else {
                throw new ServiceException(keyStateResponse.getMessage());
            }

        } catch (ServiceException ex) {
            CommonUtil.sendError(ex, handler);
            return;
        }
    }

}
