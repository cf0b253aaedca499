/*
 * Sends a new seal image string, with token and version from BaseRequest.
 */
package app.model.message;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class UpdateSealRequest extends BaseRequest {
    private String sealImage;

    public void setSealImage(String sealImage) {
        this.sealImage = sealImage;
    }
}
