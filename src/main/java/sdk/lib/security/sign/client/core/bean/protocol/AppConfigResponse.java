/*
 * A BaseResponse that carries the configuration as one string.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

import app.model.message.BaseResponse;

public class AppConfigResponse extends BaseResponse {
    private String config;

    public String getConfig() {
        return config;
    }
}
