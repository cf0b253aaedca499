/*
 * Certificate request carrying a map of request strings.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import java.util.Map;

public class CertReqBody extends BaseRequest {
    private Map<String, String> certReqMap;

    public void setCertReqMap(Map<String, String> certReqMap) {
        this.certReqMap = certReqMap;
    }
}
