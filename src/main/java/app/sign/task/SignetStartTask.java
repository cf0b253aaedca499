/*
 * Runs the precheck that decides how a device activation continues. It builds a request from the
 * stored app id and the device id, adding more depending on REQ_CODE from the shared
 * BaseResultFactory map. That addition is either an encoded active code with a user type or
 * identity-card details from the extra bundle. The request is posted to m2/precheck, and the
 * answer either reports an error to the handler, sends a plain message, or starts the next
 * activation task on a new worker thread.
 */
package app.sign.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

import app.common.StorageConstants;
import f.a.a.b.a.a.error.ServiceException;
import app.model.info.ActiveCode;
import app.model.info.IdCardRequest;
import app.model.message.PrecheckRequest;
import app.model.message.PrecheckResponse;
import f.a.a.b.a.a.response.BaseResultFactory;
import cn.org.bjca.signet.component.core.util.StringUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;

public class SignetStartTask implements StorageConstants, Runnable {
    private Context context;
    private Handler handler;
    private Bundle extra;


    public SignetStartTask(Context context, Handler handler, Bundle extra) {
        this.context = context;
        this.handler = handler;
        this.extra = extra;

        ContextHolder.init(context);
    }

    @Override
    public void run() {
        // Gives this worker thread its own looper, which the end of run drains before the thread
        // finishes.
        Looper.prepare();
        try {
            PrecheckRequest request = new PrecheckRequest();
            request.setAppId(PrefUtil.getString(context, "APP_ID"));

            request.setDeviceId(CommonUtil.getDeviceId(context));
            String userType;
            // If REQ_CODE is missing, String.valueOf yields "null" and parseInt throws
            // NumberFormatException, which the generic catch reports.
            int reqCode = Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE")));

            // Codes not listed here leave user type and active code unset, so only the app id and
            // device id are sent.
            switch (reqCode) {
                case 1003:
                case 1005:
                case 2201:
                    // A missing or unparseable active code leaves code null: the user type falls
                    // back to PERSONAL and an empty active code is sent. Enterprise and
                    // enterprise-operator types, matched ignoring case, give ENTERPRISE.
                    ActiveCode code = JsonUtil.fromJson(extra.getString("BUNDLE_KEY_ACTIVE_CODE"), ActiveCode.class);
                    if (code != null && (code.getActiveType().equalsIgnoreCase("ActiveEnterprise") ||
                            code.getActiveType().equalsIgnoreCase("ActiveEnterpriseOperator"))) {
                        userType = "ENTERPRISE";
                    } else {
                        userType = "PERSONAL";
                    }
                    if (code != null) {
                        String information = JsonUtil.toJson(code);
                        // The active code is sent as its re-serialized JSON, taken as UTF-8 bytes
                        // and passed through StringUtil.encode.
                        information = StringUtil.encode(information.getBytes("utf-8"));
                        request.setActiveCode(information);
                    } else {
                        request.setActiveCode("");
                    }

                    request.setUserType(userType);
                    break;
                case 1012: {
                    IdCardRequest certificateInformation = new IdCardRequest();
                    certificateInformation.setUserName(extra.getString("BUNDLE_KEY_USER_NAME"));
                    certificateInformation.setCardNumber(extra.getString("BUNDLE_KEY_USER_CARDNUMBER"));
                    certificateInformation.setCardType(extra.getString("BUNDLE_KEY_CARD_TYPE"));
                    certificateInformation.setPositivePic(extra.getString("BUNDLE_KEY_IDCARD_POSPIC_FIELD"));
                    certificateInformation.setNegativePic(extra.getString("BUNDLE_KEY_IDCARD_NEGPIC_FIELD"));

                    request.setUserInfo(certificateInformation);
                    request.setUserType("PERSONAL");
                    break;
                }
            }

            String requestJson = JsonUtil.toJson(request);
            PrecheckResponse response = HttpUtil.post(context, "m2/precheck", requestJson, PrecheckResponse.class);
            if (!response.getErrCode().equalsIgnoreCase("0")) {
                // Two server codes are thrown so the ServiceException catch keeps a code:
                // 0x80001009 passes through unchanged, and 0x80000000 is replaced by 0x12200000
                // with a fixed message. Any other failure is not thrown; it is stored as ERR_CODE
                // and ERR_MSG in the shared map and signalled with message 2111.
                if (response.getErrCode().equalsIgnoreCase("0x80001009")) {
                    throw new ServiceException(response.getErrCode(), response.getErrMsg());
                }

                if (response.getErrCode().equalsIgnoreCase("0x80000000")) {
                    throw new ServiceException("0x12200000", "异常:服务异常,请检查激活码或用户信息等参数是否正确");
                }
                BaseResultFactory.objectValues.put("ERR_CODE", "0x81100002");
                BaseResultFactory.objectValues.put("ERR_MSG", response.getErrMsg());
                CommonUtil.sendMessage(2111, null, handler);
            } else if (response.getUserState().equalsIgnoreCase("AUTHCODE_RIGHT")) {
                // AUTHCODE_RIGHT continues with ActiveDeviceTask; every state other than this and
                // NO_USER goes to ActivateDeviceTask. Either task runs on a new thread kept in
                // SignetCoreApiActivity.workThread.
                SignetCoreApiActivity.workThread = new Thread(new ActiveDeviceTask(context, handler, extra));
                SignetCoreApiActivity.workThread.start();
            } else if (response.getUserState().equalsIgnoreCase("NO_USER")) {
                CommonUtil.sendMessage(2025, null, handler);
            } else {
                SignetCoreApiActivity.workThread = new Thread(new ActivateDeviceTask(context, handler, extra));
                SignetCoreApiActivity.workThread.start();
            }
        } catch (ServiceException e) {
            CommonUtil.sendError(e, handler);
        } catch (Exception e) {
            CommonUtil.sendError(new ServiceException(e.getMessage()), handler);
        }

        // This runs what was posted to the looper, then returns, so the thread ends with its work.
        Looper.myLooper().quitSafely();
        Looper.loop();
    }
}
