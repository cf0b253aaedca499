package app.model.message;

import cn.org.bjca.signet.component.core.util.JsonUtil;
import com.google.gson.JsonElement;

public class ActiveDeviceResponse extends BaseResponse {
    private JsonElement appPolicy;
    private String msspId;
    private String mobile;
    private String token;

    /** Accepts the value as JSON text or as a JSON object, and gives the text. */
    public String getAppPolicy() {
        return JsonUtil.text(appPolicy);
    }

    public String getMsspId() {
        return msspId;
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }
}
