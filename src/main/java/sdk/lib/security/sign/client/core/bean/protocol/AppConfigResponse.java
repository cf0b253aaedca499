package sdk.lib.security.sign.client.core.bean.protocol;

import app.model.message.BaseResponse;
import cn.org.bjca.signet.component.core.util.JsonUtil;
import com.google.gson.JsonElement;

public class AppConfigResponse extends BaseResponse {
    private JsonElement config;

    /** Accepts the value as JSON text or as a JSON object, and gives the text. */
    public String getConfig() {
        return JsonUtil.text(config);
    }
}
