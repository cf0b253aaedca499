/*
 * Reply mapping certificate keys to issued certificates.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

import java.util.Map;

public class CertReqResponse extends BaseResponse {
    private Map<String, String> certMap;

    public Map<String, String> getCertMap() {
        return certMap;
    }
}
