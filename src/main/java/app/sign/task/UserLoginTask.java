/*
 * Logs the current user in and, depending on the shared REQ_CODE, either refreshes the stored
 * session data or only reports a user state. run posts APP_ID, device info and CURRENT_MSSP_ID to
 * m2/userlogin, then branches on the reply and REQ_CODE. Code 1080 ends with a USER_STATE_CODE in
 * objectValues and message 2110. Other codes store the new token and handwriting image and send
 * 2117, or raise the server's error.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import app.sign.sdk.mssp.client.core.bean.message.LoginRequest;
import app.sign.sdk.mssp.client.core.bean.message.LoginResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class UserLoginTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;

    public UserLoginTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
            loginRequest.setDeviceInfo(CommonUtil.getDeviceInfo(context));
            loginRequest.setMsspId(PrefUtil.getString(context, "CURRENT_MSSP_ID"));

            LoginResponse loginResponse = HttpUtil.post(context, "m2/userlogin", JsonUtil.toJson(loginRequest), LoginResponse.class);
            // REQ_CODE must already be in objectValues. It is read only after the network call has
            // returned.
            int reqCode = Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE")));
            if (loginResponse.getErrCode().equalsIgnoreCase("0") && reqCode == 1080) {
                String stateCode;
                // Worked case: login succeeds for 1080, but PrefStore does not report the user as
                // valid, so stateCode becomes 0x14300001 instead of "0".
                if (PrefStore.getInstance(context).isUserValid(PrefUtil.getString(context, "CURRENT_MSSP_ID"))) {
                    stateCode = loginResponse.getErrCode();
                } else {
                    stateCode = "0x14300001";
                }

                BaseResultFactory.initDefaults();
                BaseResultFactory.objectValues.put("USER_STATE_CODE", stateCode);
                CommonUtil.sendMessage(2110, null, handler);
            } else if (loginResponse.getErrCode().equalsIgnoreCase("0")) {
                // Later tasks read this token under CURRENT_MSSP_ID plus the _TOKEN suffix.
                PrefStore.getInstance(context).putValue(PrefUtil.getString(context, "CURRENT_MSSP_ID"), "_TOKEN", loginResponse.getToken());
                PrefStore.getInstance(context).putValue(PrefUtil.getString(context, "CURRENT_MSSP_ID"), "_HANDWRITE_IMG", loginResponse.getHandwriteImg());
                CommonUtil.sendMessage(2117, null, handler);
            } else {
                // For 1080 a failed login is not raised as an error: its errCode is reported as
                // the user state with message 2110.
                if (reqCode == 1080) {
                    BaseResultFactory.initDefaults();
                    BaseResultFactory.objectValues.put("USER_STATE_CODE", loginResponse.getErrCode());
                    CommonUtil.sendMessage(2110, null, handler);
                } else {
                    // Other requests keep both the server's code and its message in the exception.
                    throw new ServiceException(loginResponse.getErrCode(), loginResponse.getErrMsg());
                }
            }
        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        }
    }
}
