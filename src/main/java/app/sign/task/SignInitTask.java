/*
 * Checks the user's key state and then starts signing. The stored token is posted to
 * m2/getuserkeystate. A PIN_LOCKED state is raised as a ServiceException with the formatted lock
 * time. If the check succeeds, a SignInitRequest with the token, version 2.0 and signId is posted
 * to m2/signinit. The serialized response is stored under TEMP_SIGNINIT_RESULT and message 2118 is
 * sent; any failure goes to sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateRequest;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateResponse;
import app.sign.sdk.client.core.base.model.protocol.SignInitRequest;
import app.model.message.SignInitResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.storage.PrefStore;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

public class SignInitTask implements Runnable, StorageConstants {

    private Context context;
    private Handler handler;
    private String msspId;
    /**
     * signId is what the request carries as msspId; the msspId field serves only to look up the
     * token.
     */
    private String signId;

    public SignInitTask(Context context, Handler handler, String signId) {

        this.context = context;
        this.handler = handler;
        this.signId = signId;
        // The current msspId is read once at construction, so the token lookup in run uses this
        // value.
        msspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {

            String token = PrefStore.getInstance(context).getValue(msspId, "_TOKEN");
            BaseRequest request = new KeyStateRequest();
            request.setToken(token);
            KeyStateResponse keyStateResponse = HttpUtil.post(context, "m2/getuserkeystate",
                    request, KeyStateResponse.class);
            // The lock check comes before the errCode check, so a locked key is reported even when
            // errCode is non-zero.
            if ("PIN_LOCKED".equalsIgnoreCase(keyStateResponse.getKeyState())) {
                throw new ServiceException("密钥已冻结,请 " + CommonUtil.formatTime(keyStateResponse.getLockTime()) + "后重试");
            }
            if (keyStateResponse.getErrCode().equalsIgnoreCase("0")) {
                SignInitRequest req = new SignInitRequest();
                req.setToken(token);
                req.setVersion("2.0");
                req.setMsspId(signId);
                SignInitResponse response = HttpUtil.post(context, "m2/signinit",
                        req, SignInitResponse.class);
                if (response.getErrCode().equalsIgnoreCase("0")) {
                    BaseResultFactory.stringValues.put("TEMP_SIGNINIT_RESULT", JsonUtil.toJson(response));
                    CommonUtil.sendMessage(2118, null, handler);
                    return;
                } else {
                    // The two-argument form keeps the server's error code as well as its message,
                    // unlike the key state failure below, which keeps only the message.
                    throw new ServiceException(response.getErrCode(), response.getErrMsg());
                }
            } else {
                throw new ServiceException(keyStateResponse.getErrMsg());
            }

        } catch (ServiceException ex) {
            CommonUtil.sendError(ex, handler);
            return;
        }
    }

}
