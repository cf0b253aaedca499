/*
 * Registers an anonymous user account with the server and, on success, makes it the current user.
 * run builds the request from the Bundle's auth code and account id plus the stored APP_ID and
 * device info, and posts it to m2/regwithuseraccount. It then records the returned user id,
 * policy, token and mobile in preferences, PrefStore and BaseResultFactory.objectValues before
 * sending message 2114. A ServiceException goes to the handler through CommonUtil.sendError, and
 * the finally block closes the loading dialog that the constructor opened whenever run ends.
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

import app.sign.sdk.mssp.client.core.bean.message.AnonRegRequest;
import app.sign.sdk.mssp.client.core.bean.message.AnonRegResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

import java.util.HashMap;
import java.util.Map;

public class AnonymousRegisterTask implements StorageConstants, Runnable {

    private Context context;
    private Bundle args;
    private Handler handler;

    public AnonymousRegisterTask(Context context, Handler handler, Bundle args) {
        this.context = context;
        this.handler = handler;
        this.args = args;
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            AnonRegRequest anonRegRequest = new AnonRegRequest();
            anonRegRequest.setAuthCode(args.getString("BUNDLE_KEY_ANONYMOUS_AUTHCODE"));
            anonRegRequest.setAppId(PrefUtil.getString(context, "APP_ID"));
            anonRegRequest.setVersion("2.0");
            Map<String, String> userAccountMap = new HashMap<String, String>();
            // The account id is sent inside the userInfo map under the single key USER_ACCOUNT.
            userAccountMap.put("USER_ACCOUNT", args.getString("BUNDLE_KEY_ANONYMOUS_ID"));
            anonRegRequest.setUserInfo(userAccountMap);
            anonRegRequest.setDeviceInfo(CommonUtil.getDeviceInfo(context));

            AnonRegResponse anonRegResponse = HttpUtil.post(context, "m2/regwithuseraccount", JsonUtil.toJson(anonRegRequest), AnonRegResponse.class);
            if (anonRegResponse.getErrCode().equalsIgnoreCase("0")) {
                // Other tasks read the values written here: CURRENT_MSSP_ID keys their token
                // lookup, and CertRequestTask parses APP_POLICY to get its certificate entries.
                PrefUtil.putString(context, "CURRENT_MSSP_ID", anonRegResponse.getMsspId());
                PrefUtil.putString(context, "APP_POLICY", anonRegResponse.getAppPolicy());
                BaseResultFactory.objectValues.put("USER_MSSPID", anonRegResponse.getMsspId());
                BaseResultFactory.objectValues.put("USER_MOBILE", anonRegResponse.getMobile());

                // The new id is added as a PrefStore user before its token and phone are stored
                // under that id.
                PrefStore.getInstance(context).addUser(anonRegResponse.getMsspId());
                PrefStore.getInstance(context).putValue(anonRegResponse.getMsspId(), "_TOKEN", anonRegResponse.getToken());
                PrefStore.getInstance(context).putValue(anonRegResponse.getMsspId(), "_USER_PHONE", anonRegResponse.getMobile());
                CommonUtil.sendMessage(2114, null, handler);
            } else {
                throw new ServiceException(anonRegResponse.getErrMsg());
            }
        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        } finally {
            // The loading dialog is closed on success, on a ServiceException, and on any other
            // exception that leaves run.
            DialogUtil.dismissLoading();
        }
    }
}
