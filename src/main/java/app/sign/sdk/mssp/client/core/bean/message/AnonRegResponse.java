package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import com.google.gson.JsonElement;

public class AnonRegResponse extends BaseResponse {
    private String msspId;
    private JsonElement appPolicy;
    private String mobile;
    private String token;

    public String getMsspId() {
        return msspId;
    }

    /** Accepts the value as JSON text or as a JSON object, and gives the text. */
    public String getAppPolicy() {
        return JsonUtil.text(appPolicy);
    }

    public String getMobile() {
        return mobile;
    }

    public String getToken() {
        return token;
    }
}
