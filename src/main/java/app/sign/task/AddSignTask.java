/*
 * Submits a signing job for the current user. run first asks the server for the key state and
 * stops if the key is PIN-locked, then checks that each item of clear data is Base64, confirms a
 * matching certificate is stored locally, and posts the job. Inputs come from the Bundle and from
 * the shared SIGN_DATA_LIST entry in BaseResultFactory.objectValues, and the token comes from
 * PrefStore. On success the response JSON is stored in BaseResultFactory.stringValues and message
 * 2118 goes to the handler; each ServiceException goes to the handler through
 * CommonUtil.sendError.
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
import cn.org.bjca.signet.component.core.util.StringUtil;

import app.signet.model.data.SignDataItem;
import app.sign.sdk.mssp.client.core.bean.message.AddSignRequest;
import app.model.message.AddSignResponse;
import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;
import app.model.message.BaseResponse;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateRequest;
import app.sign.sdk.mssp.client.core.bean.message.KeyStateResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.types.DataProcessMode;
import app.common.StorageConstants;

import java.util.Iterator;
import java.util.List;

public class AddSignTask implements StorageConstants, Runnable {

    private Context context;
    private Bundle args;
    private Handler handler;
    /**
     * Read once in the constructor, so a later change to CURRENT_MSSP_ID does not change which
     * user run acts on.
     */
    private String MSSP_ID;

    public AddSignTask(Context context, Handler handler, Bundle args) {
        this.context = context;
        this.handler = handler;
        this.args = args;
        MSSP_ID = PrefUtil.getString(context, "CURRENT_MSSP_ID");
        // The loading indicator appears as soon as the task is built, before run is scheduled.
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            // The token is stored per user, keyed by the user id plus the _TOKEN suffix, and is
            // reused for both server calls.
            String TOKEN = PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN");

            BaseRequest keyStateRequest = new KeyStateRequest();
            keyStateRequest.setToken(TOKEN);
            KeyStateResponse keyStateResponse = HttpUtil.post(context, "m2/getuserkeystate", keyStateRequest, KeyStateResponse.class);
            // An errCode of "0" means success; any other code is raised as a ServiceException with
            // the server's errMsg.
            if (keyStateResponse.getErrCode().equalsIgnoreCase("0")) {
                // A PIN_LOCKED key stops the job before any data check, and the message includes
                // the lock time formatted by CommonUtil.formatTime.
                if (keyStateResponse.getKeyState().equalsIgnoreCase("PIN_LOCKED")) {
                    throw new ServiceException("密钥已冻结,请 " + CommonUtil.formatTime(keyStateResponse.getLockTime()) + "后重试");
                } else {

                    // Only in CLEAR_DATA mode is each item's data trial-decoded as Base64. The
                    // decoded bytes are discarded. The first item that fails writes ERR_CODE and
                    // ERR_MSG into objectValues and then throws, so later items are not checked.
                    if (args.getString("BUNDLE_KEY_ADD_SIGN_DATATYPE").equalsIgnoreCase(DataProcessMode.CLEAR_DATA.toString())) {
                        List<SignDataItem> signDataItemList = (List<SignDataItem>) BaseResultFactory.objectValues.get("SIGN_DATA_LIST");
                        Iterator<SignDataItem> iter = signDataItemList.iterator();
                        while (iter.hasNext()) {
                            SignDataItem signDataItem = iter.next();
                            try {
                                StringUtil.base64Decode(signDataItem.getData());
                            } catch (Exception e) {
                                BaseResultFactory.objectValues.put("ERR_CODE", "0x12100000");
                                BaseResultFactory.objectValues.put("ERR_MSG", "参数异常 :  :待签数据必须为Base64格式");
                                throw new ServiceException("0x12100000", "参数异常 :  :待签数据必须为Base64格式");
                            }
                        }
                    }
                    String signAlgo = args.getString("BUNDLE_KEY_ADD_SIGN_ALGO");
                    String signType = args.getString("BUNDLE_KEY_ADD_SIGN_TYPE");
                    // Worked example: an algorithm name containing "RSA" with sign type "auth"
                    // selects _RSA_AUTH_CERT (case is ignored), and any other type selects
                    // _RSA_SIGN_CERT. RSA is tested before SM2, so a name containing both maps to
                    // RSA.
                    String certTypeStr = "";
                    if (signAlgo.contains("RSA")) {
                        if (signType.equalsIgnoreCase("AUTH")) {
                            certTypeStr = "_RSA_AUTH_CERT";
                        } else {
                            certTypeStr = "_RSA_SIGN_CERT";
                        }
                    } else if (signAlgo.contains("SM2")) {
                        if (signType.equalsIgnoreCase("AUTH")) {
                            certTypeStr = "_SM2_AUTH_CERT";
                        } else {
                            certTypeStr = "_SM2_SIGN_CERT";
                        }
                    }
                    // CertRequestTask stores certificates under these same suffixes after
                    // enrolment. An empty value stops the job with 0x8000100D before the sign
                    // request is built.
                    String certStr = PrefStore.getInstance(context).getValue(MSSP_ID, certTypeStr);
                    if (StringUtil.isEmpty(certStr)) {
                        throw new ServiceException("0x8000100D", "本地无证书");
                    }

                    // Request fields come from the same Bundle keys read above, and the sign list
                    // is read again from objectValues.
                    AddSignRequest addSignRequest = new AddSignRequest();
                    addSignRequest.setToken(TOKEN);
                    addSignRequest.setVersion("2.0");
                    addSignRequest.setSignAlgo(args.getString("BUNDLE_KEY_ADD_SIGN_ALGO"));
                    addSignRequest.setDataType(args.getString("BUNDLE_KEY_ADD_SIGN_DATATYPE"));
                    addSignRequest.setMemo(args.getString("BUNDLE_KEY_ADD_MEMO"));
                    addSignRequest.setSignDataList((List<SignDataItem>) BaseResultFactory.objectValues.get("SIGN_DATA_LIST"));
                    addSignRequest.setSignType(args.getString("BUNDLE_KEY_ADD_SIGN_TYPE"));

                    BaseResponse addSignResponse = HttpUtil.post(context, "m2/addsigndatajob", addSignRequest, AddSignResponse.class);
                    if (addSignResponse.getErrCode().equalsIgnoreCase("0")) {
                        // The JSON is stored before message 2118 is sent, so it is already in
                        // place when the handler receives the message.
                        BaseResultFactory.stringValues.put("TEMP_ADD_SIGN_RESULT", JsonUtil.toJson(addSignResponse));
                        CommonUtil.sendMessage(2118, null, handler);
                    } else {
                        throw new ServiceException(addSignResponse.getErrMsg());
                    }
                }
            } else {
                throw new ServiceException(keyStateResponse.getErrMsg());
            }

        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        }
    }
}
