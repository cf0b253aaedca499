/*
 * Downloads the privacy agreement descriptor and the agreement text, then tells the caller whether
 * to show it. For show types the descriptor's update time is recorded and the text is sent as
 * 2026. For check types the stored time decides: none stored gives 2026, an older one gives 2027.
 * An equal or newer one gives 2028 if the user's read status is "true", otherwise 2026. A type in
 * neither set sends nothing. Any exception is sent as a ServiceException.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;
import app.constants.ResultCodes;
import sdk.lib.security.sign.client.core.bean.protocol.AgreementResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;

public class PrivacyAgreementTask implements Runnable {

    private int type;
    private Context context;
    private Handler handler;
    private String userId;

    public PrivacyAgreementTask(Context context, Handler handler, int type, String userId) {
        this.context = context;
        this.handler = handler;
        this.type = type;
        this.userId = userId;
    }

    @Override
    public void run() {
        try {

            // The descriptor and text are fetched before the type is checked, so both branches use
            // the same text and update time.
            AgreementResponse response = JsonUtil.fromJson(HttpUtil.httpGet(
                    "https://files.example/MSSPFileServer/agreement.json"), AgreementResponse.class);

            StringBuffer result = HttpUtil.fetchText(response.getUrl());

            if (ResultCodes.PRIVACY_SHOW_TYPES.contains(type)) {

                if (response != null) {
                    PrefUtil.putString(context, "PRIVACY_UPDATE_TIME", response.getUpdateTime());
                }

                CommonUtil.sendMessage(2026, result, handler);

            } else if (ResultCodes.PRIVACY_CHECK_TYPES.contains(type)) {

                String oldTime = PrefUtil.getString(context, "PRIVACY_UPDATE_TIME");

                // The new time is saved before comparing, so the comparison uses the value read
                // just above, and the next check compares against this one.
                PrefUtil.putString(context, "PRIVACY_UPDATE_TIME", response.getUpdateTime());

                if (StringUtil.isEmpty(oldTime)) {
                    CommonUtil.sendMessage(2026, result, handler);
                } else if (Double.parseDouble(oldTime) < Double.parseDouble(response.getUpdateTime())) {

                    // Update times are compared as numbers: a stored "100" against a new "200"
                    // counts as older and gives 2027. A value that does not parse throws, and the
                    // catch reports it.
                    CommonUtil.sendMessage(2027, result, handler);

                } else {

                    // Read status is kept per user ID. Anything other than "true" (ignoring case),
                    // including no value, counts as unread.
                    String status = PrefStore.getInstance(context).getValue(userId, "_PRIVACY_READ_STATUS");
                    if (StringUtil.isEmpty(status) || !status.equalsIgnoreCase("true")) {
                        CommonUtil.sendMessage(2026, result, handler);
                    } else {
                        CommonUtil.sendMessage(2028, null, handler);
                    }

                }

            }

        } catch (Exception exp) {

            CommonUtil.sendError(new ServiceException(exp.getMessage()), handler);

        }
    }
}
