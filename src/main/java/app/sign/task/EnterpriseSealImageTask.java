/*
 * Fetches one enterprise seal image for the current user. run sends the user's token and the
 * BUNDLE_KEY_IMAGEID value to m2/getenterprisesealimage. On errCode "0" it calls
 * BaseResultFactory.initDefaults, stores the image under ENTERPRISE_SEAL_IMAGE in objectValues and
 * sends message 2110. Any other code becomes a ServiceException carrying the server's errMsg,
 * which is reported through CommonUtil.sendError.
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

import app.sign.sdk.mssp.client.core.bean.message.SealImageRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealImageResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class EnterpriseSealImageTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;
    private Bundle args;

    public EnterpriseSealImageTask(Context context, Handler handler, Bundle args) {
        this.context = context;
        this.handler = handler;
        this.args = args;
        // The loading indicator appears as soon as the task is constructed.
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            // The current user id is read when run executes, not when the task is built.
            String MSSP_ID = PrefUtil.getString(context, "CURRENT_MSSP_ID");
            String IMAGE_ID = args.getString("BUNDLE_KEY_IMAGEID");
            SealImageRequest sealImageRequest = new SealImageRequest();
            sealImageRequest.setToken(PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN"));
            sealImageRequest.setVersion("2.0");
            sealImageRequest.setImageId(IMAGE_ID);
            SealImageResponse sealImageResponse = HttpUtil.post(context, "m2/getenterprisesealimage", JsonUtil.toJson(sealImageRequest), SealImageResponse.class);
            if (sealImageResponse.getErrCode().equalsIgnoreCase("0")) {
                // initDefaults runs before the put, so the image is written after whatever
                // initDefaults sets.
                BaseResultFactory.initDefaults();
                BaseResultFactory.objectValues.put("ENTERPRISE_SEAL_IMAGE", sealImageResponse.getSealImage());
                CommonUtil.sendMessage(2110, null, handler);
            } else {
                throw new ServiceException(sealImageResponse.getErrMsg());
            }

        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        }
    }
}
