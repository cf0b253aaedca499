/*
 * A BaseResponse giving a document's status, URL and seal image, plus where the seal sits.
 */
package sdk.lib.security.sign.client.core.bean.protocol;

import app.model.message.BaseResponse;

public class SignLocationResponse extends BaseResponse {
    private String docuStatus;
    private String docuUrl;
    /**
     * Typed as Object, so callers have to check or cast whatever was parsed into it.
     */
    private Object sealLocation;
    private String docuSealImage;

    public String getDocuStatus() {
        return docuStatus;
    }

    public String getDocuUrl() {
        return docuUrl;
    }

    public Object getSealLocation() {
        return sealLocation;
    }

    public String getDocuSealImage() {
        return docuSealImage;
    }
}
