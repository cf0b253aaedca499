/*
 * The agreement's url and update time, exposed read-only.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

public class AgreementResponse {
    private String url;
    private String updateTime;

    public String getUrl() {
        return url;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
