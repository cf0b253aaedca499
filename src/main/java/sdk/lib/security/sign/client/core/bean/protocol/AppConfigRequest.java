/*
 * Asks for an app's configuration by its appId.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

public class AppConfigRequest {
    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
