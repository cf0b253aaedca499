package app.sign.sdk.client.core.base.model.protocol;

import app.model.message.BaseResponse;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import com.google.gson.JsonElement;

public class RegisterResponse extends BaseResponse {
    private String msspId;
    private String phone;
    private String name;
    private String token;
    private JsonElement policy;

    public String getMsspId() {
        return msspId;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getToken() {
        return token;
    }

    /** Accepts the value as JSON text or as a JSON object, and gives the text. */
    public String getPolicy() {
        return JsonUtil.text(policy);
    }
}
