/*
 * Reply mapping certificate keys to certificate strings.
 */
package app.sign.sdk.client.core.base.model.protocol;

import app.model.message.BaseResponse;

import java.util.Map;

public class LocalCertResponse extends BaseResponse {
    private Map<String, String> certMap;

    public Map<String, String> getCertMap() {
        return certMap;
    }
}
