/*
 * Lists local certificates for a user code, with a map of secrets keyed per certificate.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

import java.util.Map;

public class LocalCertListRequest extends BaseRequest {
    private String userCode;
    /**
     * The map is stored as passed, without a copy.
     */
    private Map<String, String> certSecrets;

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setCertSecrets(Map<String, String> certSecrets) {
        this.certSecrets = certSecrets;
    }
}
