/*
 * Uploads one live image string, with token and version from BaseRequest.
 */
package app.model.message;

import app.sign.sdk.mssp.client.core.bean.message.BaseRequest;

public class UploadLiveImageRequest extends BaseRequest {
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
