/*
 * Loads the enterprise name and seal list for the current user. run posts the stored token to
 * m2/getenterpriseseal. On errCode "0" it calls BaseResultFactory.initDefaults, puts
 * ENTERPRISE_NAME and ENTERPRISE_SEAL_LIST into objectValues and sends message 2110. Any other
 * code becomes a ServiceException reported through CommonUtil.sendError.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealListRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealListResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class EnterpriseSealTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;

    public EnterpriseSealTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            // The token is looked up per user, keyed by CURRENT_MSSP_ID plus the _TOKEN suffix.
            String MSSP_ID = PrefUtil.getString(context, "CURRENT_MSSP_ID");

            BaseRequest sealListRequest = new SealListRequest();
            sealListRequest.setToken(PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN"));
            sealListRequest.setVersion("2.0");
            SealListResponse sealListResponse = HttpUtil.post(context, "m2/getenterpriseseal", JsonUtil.toJson(sealListRequest), SealListResponse.class);
            if (sealListResponse.getErrCode().equalsIgnoreCase("0")) {
                // Both values are stored after initDefaults and before the message is sent, so
                // they are in place when the handler sees 2110.
                BaseResultFactory.initDefaults();
                BaseResultFactory.objectValues.put("ENTERPRISE_NAME", sealListResponse.getEnterpriseName());
                BaseResultFactory.objectValues.put("ENTERPRISE_SEAL_LIST", sealListResponse.getSealList());
                CommonUtil.sendMessage(2110, null, handler);
            } else {
                throw new ServiceException(sealListResponse.getErrMsg());
            }
        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        }
    }
}
