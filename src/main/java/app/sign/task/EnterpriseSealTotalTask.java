/*
 * Runs on a worker thread and turns two kinds of server call into one result. It first posts the
 * seal-list request with the token stored for the current MSSP id. It then posts one image request
 * per listed seal and pairs each seal's name with its image. Success and failure both reach the
 * caller only through the handler, so the constructor must have stored the context and handler
 * before run() starts. A ServiceException from either call becomes ERR_CODE and ERR_MSG plus
 * message 2111 through CommonUtil.sendError.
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
import sdk.lib.security.sign.client.core.bean.model.SealEntry;
import sdk.lib.security.sign.client.core.bean.model.SealItem;
import sdk.lib.security.sign.client.core.bean.model.SealList;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealImageRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealImageResponse;
import app.sign.sdk.mssp.client.core.bean.message.SealListRequest;
import app.sign.sdk.mssp.client.core.bean.message.SealListResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the enterprise seal list, then one image per seal, and publishes the combined SealList
 * under "ENTERPRISE_SEAL_TOTAL" before sending message 2110 to the handler.
 */
public class EnterpriseSealTotalTask implements StorageConstants, Runnable {

    /**
     * Used for the preference read and for every HTTP post in run().
     */
    private Context context;
    /**
     * Receives 2110 on success or 2111 from sendError; SignetCoreApiActivity's handler, for one,
     * ends the flow on either.
     */
    private Handler handler;

    public EnterpriseSealTotalTask(Context context, Handler handler, Bundle bundle) {
        this.context = context;
        this.handler = handler;
        // ContextHolder is initialised on the constructing thread, before run() executes.
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {
            // SignetCoreApiActivity writes this from BUNDLE_KEY_MSSP_ID; it selects the per-user
            // PrefStore file that the token is read from.
            String currentMsspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");

            BaseRequest sealListRequest = new SealListRequest();

            // The token is read under the current MSSP id, and this one token is reused for every
            // image request below.
            String accessToken = PrefStore.getInstance(context).getValue(currentMsspId, "_TOKEN");
            sealListRequest.setToken(accessToken);
            sealListRequest.setVersion("2.0");
            SealList sealTotal = new SealList();
            List<SealItem> sealItems = new ArrayList<SealItem>();

            // The request is serialised with JsonUtil and the reply is read as a SealListResponse,
            // whose errCode decides the branch below.
            SealListResponse enterpriseSealListResponse = HttpUtil.post(context, "m2/getenterpriseseal",
                    JsonUtil.toJson(sealListRequest), SealListResponse.class);
            // Any errCode other than "0" (case ignored) aborts the task, and nothing is published.
            if (!enterpriseSealListResponse.getErrCode().equalsIgnoreCase("0")) {
                throw new ServiceException(enterpriseSealListResponse.getErrMsg());
            } else {
                // The total is copied from the list response, not counted from the images actually
                // fetched.
                sealTotal.setTotal(enterpriseSealListResponse.getTotal());
                // An empty list still yields a SealList with the server's total and no seals, and
                // that result is still published with message 2110.
                List<SealEntry> sealArray = enterpriseSealListResponse.getSealList();
                // Images are requested one per seal, in list order, so the result keeps the
                // server's order. A single failed image request discards every seal fetched so
                // far.
                for (SealEntry sealEntry : sealArray) {
                    SealImageRequest getSealImageRequest = new SealImageRequest();
                    getSealImageRequest.setToken(accessToken);
                    String sealId = sealEntry.getSealId();
                    // The seal id is sent as the image id, so each image is fetched by the id of
                    // its own seal.
                    getSealImageRequest.setImageId(sealId);
                    getSealImageRequest.setVersion("2.0");
                    SealImageResponse getSealImageResponse = HttpUtil.post(context, "m2/getenterprisesealimage",
                            JsonUtil.toJson(getSealImageRequest), SealImageResponse.class);
                    if (!getSealImageResponse.getErrCode().equalsIgnoreCase("0")) {
                        throw new ServiceException(getSealImageResponse.getErrMsg());
                    } else {
                        // Only the name and the image are carried into the item; the seal id is
                        // not kept. For example, two listed seals give two items in the same
                        // order.
                        SealItem sealItem = new SealItem();
                        sealItem.setSealName(sealEntry.getSealName());
                        sealItem.setSealImage(getSealImageResponse.getSealImage());
                        sealItems.add(sealItem);
                    }
                }
                sealTotal.setSeals(sealItems);
            }

            // The result is published only after all image requests have succeeded. The put must
            // follow initDefaults.
            BaseResultFactory.initDefaults();
            BaseResultFactory.objectValues.put("ENTERPRISE_SEAL_TOTAL", sealTotal);

            // No payload is attached: the receiver reads the seals from objectValues, not from the
            // message.
            CommonUtil.sendMessage(2110, null, handler);

        } catch (ServiceException exp) {
            // Only ServiceException is caught here. Any other exception leaves run() without a
            // message to the handler.
            CommonUtil.sendError(exp, handler);
        }
    }
}
