/*
 * Enrols the current user's certificates in two server round trips. run decodes CertParams from
 * the JSON string and picks the PIN. For each COORDINATION entry of the stored app policy it
 * builds key parameters for an m2/useractive call. On success it builds certificate request data
 * from the returned coordination data and posts it to m2/reqcert. Each returned certificate is
 * stored in PrefStore under an algorithm and usage suffix, and message 2116 is then sent. The
 * shared REQ_CODE selects where the PIN comes from and whether it is handed back. A 0x80001012
 * activation reply shows a tip dialog through ActiveTipTask instead.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.CoordinationUtil;
import cn.org.bjca.signet.component.core.util.DialogUtil;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import cn.org.bjca.signet.component.core.util.StringUtil;

import app.codec.StringEncoder;
import app.sign.sdk.client.core.base.model.bean.AppPolicy;
import app.sign.sdk.client.core.base.model.bean.CertEntry;
import app.sign.sdk.mssp.client.core.bean.model.CertParams;
import app.sign.sdk.mssp.client.core.bean.message.CertReqBody;
import app.sign.sdk.mssp.client.core.bean.message.CertReqResponse;
import app.sign.sdk.mssp.client.core.bean.message.UserActiveRequest;
import app.sign.sdk.mssp.client.core.bean.message.UserActiveResponse;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertRequestTask implements StorageConstants, Runnable {

    /**
     * handler and context are package-visible because ActiveTipTask reads them to show its dialog.
     */
    Handler handler;
    Context context;
    /**
     * Raw CertParams JSON, decoded in run rather than in the constructor.
     */
    private String requestJson;

    public CertRequestTask(Context context, Handler handler, String param) {
        this.context = context;
        this.handler = handler;
        requestJson = param;
        // The loading indicator appears at construction. run dismisses it explicitly only in the
        // 0x80001012 branch.
        DialogUtil.showLoading(context);
    }

    @Override
    public void run() {
        try {
            CertParams certParams = JsonUtil.fromJson(requestJson, CertParams.class);
            // REQ_CODE must be set in objectValues before run. Its string form is parsed, so a
            // missing or non-numeric value throws NumberFormatException, which the catch below
            // reports.
            int reqCode = Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE")));

            String USER_PIN;
            // Request codes 2201 and 2202 take the PIN from the PIN_GEN_CERT preference; all other
            // codes take it from the caller's parameters.
            if (reqCode == 2201 || reqCode == 2202) {
                USER_PIN = PrefUtil.getString(context, "PIN_GEN_CERT");
            } else {
                USER_PIN = certParams.getUserPin();
            }

            String USER_ID = certParams.getUserId();
            String MSSP_ID = PrefUtil.getString(context, "CURRENT_MSSP_ID");
            String TOKEN = PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN");
            String USER_PIN_ENC = "";
            // An empty PIN is sent as an empty string. Otherwise StringEncoder encodes the PIN for
            // the request, while the plain PIN is still passed to CoordinationUtil for the key and
            // certificate parameters.
            if (!StringUtil.isEmpty(USER_PIN)) {
                USER_PIN_ENC = StringEncoder.encode(USER_PIN);
            }

            UserActiveRequest userActiveRequest = new UserActiveRequest();
            userActiveRequest.setToken(TOKEN);
            userActiveRequest.setPin(USER_PIN_ENC);
            HashMap<String, String> certTemplate = new HashMap<String, String>();
            // APP_POLICY is the JSON stored at registration. Only entries of kind COORDINATION
            // contribute, and each adds its key parameters to the single certTemplate map.
            AppPolicy appPolicy = JsonUtil.fromJson(PrefUtil.getString(context, "APP_POLICY"), AppPolicy.class);
            List<CertEntry> list = appPolicy.getCertEntries();
            for (int i = 0; i < list.size(); i++) {
                CertEntry entry = list.get(i);
                if (entry.getKind().equalsIgnoreCase("COORDINATION")) {
                    CoordinationUtil.buildKeyParams(context, USER_ID, USER_PIN, MSSP_ID, certTemplate, entry);
                }
            }
            userActiveRequest.setParams(certTemplate);

            UserActiveResponse userActiveResponse = HttpUtil.post(context, "m2/useractive", JsonUtil.toJson(userActiveRequest), UserActiveResponse.class);
            // 0x80001012 is handled apart from other errors. The loading indicator is closed and
            // ActiveTipTask is posted to the UI thread with the response, which requires context
            // to be a SignetCoreApiActivity. No handler message is sent in this branch.
            if (userActiveResponse.getErrCode().equalsIgnoreCase("0x80001012")) {

                DialogUtil.dismissLoading();
                ((SignetCoreApiActivity) context).runOnUiThread(new ActiveTipTask(this, userActiveResponse));
            } else if (userActiveResponse.getErrCode().equalsIgnoreCase("0")) {
                // The same COORDINATION entries are walked again, in the same order, to build the
                // certificate request from the activation's coordination data.
                HashMap<String, String> certReqMap = new HashMap<String, String>();
                for (int i = 0; i < list.size(); i++) {
                    CertEntry entry = list.get(i);
                    if (entry.getKind().equalsIgnoreCase("COORDINATION")) {
                        CoordinationUtil.buildCertParams(context, MSSP_ID, USER_PIN, userActiveResponse.getCoordinationData(), entry, certReqMap);
                    }
                }
                CertReqBody certReqBody = new CertReqBody();
                certReqBody.setVersion("2.0");
                certReqBody.setToken(PrefStore.getInstance(context).getValue(MSSP_ID, "_TOKEN"));
                certReqBody.setCertReqMap(certReqMap);

                CertReqResponse certReqResponse = HttpUtil.post(context, "m2/reqcert", JsonUtil.toJson(certReqBody), CertReqResponse.class);
                if (certReqResponse.getErrCode().equalsIgnoreCase("0")) {

                    // certMap is keyed by CertEntry id, so each entry looks up its own certificate
                    // below.
                    Map<String, String> certResult = certReqResponse.getCertMap();

                    // Set on the first COORDINATION entry, so only one certificate is parsed for
                    // the user name.
                    Boolean isGetName = false;
                    for (int i = 0; i < list.size(); i++) {
                        CertEntry certEntry = list.get(i);
                        if (certEntry.getKind().equalsIgnoreCase("COORDINATION")) {
                            String algorithm = certEntry.getAlgorithm();
                            String certType = certEntry.getUsage();
                            String certTypeStr = "";
                            // Suffix choice: an algorithm equal to RSA (case ignored) gives _RSA_,
                            // and anything else gives _SM2_. Usage SIGN gives _SIGN_CERT, and
                            // anything else gives _AUTH_CERT. Example: algorithm sm2 with usage
                            // auth gives _SM2_AUTH_CERT.
                            if (algorithm.equalsIgnoreCase("RSA")) {
                                if (certType.equalsIgnoreCase("SIGN")) {
                                    certTypeStr = "_RSA_SIGN_CERT";
                                } else {
                                    certTypeStr = "_RSA_AUTH_CERT";
                                }
                            } else {
                                if (certType.equalsIgnoreCase("SIGN")) {
                                    certTypeStr = "_SM2_SIGN_CERT";
                                } else {
                                    certTypeStr = "_SM2_AUTH_CERT";
                                }
                            }
                            //获取用户姓名
                            if (MSSP_ID.startsWith("ENA_")) {
                                // Only user ids starting with ENA_ get a stored name. That entry's
                                // certificate is Base64-decoded and parsed as X.509.
                                if (!isGetName) {
                                    isGetName = true;

                                    HashMap<String, String> info = new HashMap<>();

                                    InputStream inputStream = new ByteArrayInputStream(StringUtil.base64Decode(certResult.get(certEntry.getId())));
                                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                    X509Certificate x509cert = (X509Certificate) cf.generateCertificate(inputStream);
                                    // Example: the subject "CN=Name,OU=Dept" splits into CN mapped
                                    // to Name and OU mapped to Dept, and the CN value is saved as
                                    // _USER_NAME. A part without '=' maps to an empty value, text
                                    // after a second '=' is dropped, and spaces after commas stay
                                    // part of the keys.
                                    String subjectName = x509cert.getSubjectDN().getName();
                                    String[] attributes = subjectName.split(",");
                                    for (int j = 0; j < attributes.length; j++) {
                                        String[] nameValue = attributes[j].split("=");
                                        if (nameValue.length == 1) {
                                            info.put(nameValue[0], "");
                                        } else {
                                            info.put(nameValue[0], nameValue[1]);
                                        }
                                    }
                                    PrefStore.getInstance(context).putValue(MSSP_ID, "_USER_NAME", info.get("CN"));
                                }
                            }
                            PrefStore.getInstance(context).putValue(MSSP_ID, certTypeStr, certResult.get(certEntry.getId()));
                            //生成证书后指纹需要重设
                            PrefStore.getInstance(context).putValue(MSSP_ID, "_FINGER_ENC_RESULT", "");
                            PrefStore.getInstance(context).putValue(MSSP_ID, "_FINGER_IV", "");
                        }
                    }
                    //这些请求需要回传PIN
                    if (reqCode == 1002 || reqCode == 1008 || reqCode == 1001 || reqCode == 1009 || reqCode == 1078 || reqCode == 1079 || reqCode == 1031 || reqCode == 1036) {
                        BaseResultFactory.objectValues.put("USER_PIN", USER_PIN);
                    }

                    // The privacy flag is written only after every certificate has been stored,
                    // just before message 2116.
                    PrefStore.getInstance(context).putValue(MSSP_ID, "_PRIVACY_READ_STATUS", "true");
                    CommonUtil.sendMessage(2116, null, handler);
                } else {
                    throw new ServiceException(certReqResponse.getErrMsg());
                }
            } else {
                throw new ServiceException(userActiveResponse.getErrMsg());
            }
        } catch (Exception e) {
            CommonUtil.sendError(new ServiceException(e.getMessage()), handler);
        }
    }
}
