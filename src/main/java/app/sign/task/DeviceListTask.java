/*
 * Fetches the devices registered for the current MSSP ID and hands them to the caller through
 * BaseResultFactory. run reads the current ID from preferences, uses it to look up the stored
 * access token, and posts a version 2.0 request to m2/getdevicelist. The reply comes back as a raw
 * string and is parsed by hand into DeviceInfo objects. The list is published under DEVICE_LIST
 * before message 2110 is sent. A JSON parse failure or a non-zero errCode goes to
 * CommonUtil.sendError instead.
 */
package app.sign.task;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.org.bjca.signet.component.core.util.ContextHolder;
import cn.org.bjca.signet.component.core.util.HttpUtil;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import cn.org.bjca.signet.component.core.util.CommonUtil;
import cn.org.bjca.signet.component.core.util.PrefUtil;
import sdk.lib.security.sign.client.core.bean.model.DeviceInfo;
import sdk.lib.security.sign.client.core.bean.protocol.DeviceListRequest;
import app.storage.PrefStore;
import f.a.a.b.a.a.error.ServiceException;
import f.a.a.b.a.a.response.BaseResultFactory;
import app.common.StorageConstants;

public class DeviceListTask implements StorageConstants, Runnable {

    private Context context;
    private Handler handler;

    public DeviceListTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        ContextHolder.init(context);
    }

    @Override
    public void run() {
        try {
            String currentMsspId = PrefUtil.getString(context, "CURRENT_MSSP_ID");

            DeviceListRequest deviceListRequest = new DeviceListRequest();

            // The token is looked up under the current MSSP ID with the "_TOKEN" suffix, so
            // switching the current ID switches which token is sent.
            String accessToken = PrefStore.getInstance(context).getValue(currentMsspId, "_TOKEN");
            deviceListRequest.setToken(accessToken);
            deviceListRequest.setVersion(("2.0"));

            String requestString = JsonUtil.toJson(deviceListRequest);
            String deviceListResponse = HttpUtil.postForString(context, "m2/getdevicelist",
                    requestString);

            JSONObject object = null;
            // Malformed JSON is rewrapped as ServiceException, so it follows the same error path
            // as a failure the server reports.
            try {
                object = new JSONObject(deviceListResponse);
            } catch (JSONException e) {
                throw new ServiceException(e.getMessage());
            }

            JSONArray devices = null;
            if (!object.optString("errCode").equalsIgnoreCase("0")) {
                throw new ServiceException(object.optString("errMsg"));
            } else {
                devices = object.optJSONArray("devices");
                List<DeviceInfo> deviceInfos = new ArrayList();

                // A missing or non-array "devices" field makes optJSONArray return null. The null
                // test in the loop condition then yields an empty list, which is still reported as
                // success.
                for (int i = 0; devices != null && i < devices.length(); ++i) {
                    JSONObject json = devices.optJSONObject(i);
                    DeviceInfo info = new DeviceInfo();
                    info.setDeviceName(json.optString("deviceName"));
                    info.setId(json.optString("id"));
                    info.setMobile(json.optString("mobile"));
                    String imei = json.optString("imei");
                    // The IMEI is kept only when it carries the SIGNET_SDK marker, cut to the part
                    // before it: "12345SIGNET_SDKabc" becomes "12345". A missing imei reads as ""
                    // and, like any value without the marker, leaves the field unset.
                    if (imei.contains("SIGNET_SDK")) {
                        info.setImei(imei.substring(0, imei.indexOf("SIGNET_SDK")));
                    }

                    deviceInfos.add(info);
                }

                // The list is put after initDefaults has run. Message 2110 then tells the handler
                // that DEVICE_LIST can be read.
                BaseResultFactory.initDefaults();
                BaseResultFactory.objectValues.put("DEVICE_LIST", deviceInfos);
                CommonUtil.sendMessage(2110, null, handler);
            }

        } catch (ServiceException exp) {
            CommonUtil.sendError(exp, handler);
        }
    }
}
