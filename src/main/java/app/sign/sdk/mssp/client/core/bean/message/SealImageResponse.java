/*
 * Reply carrying one seal image as a string.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;

public class SealImageResponse extends BaseResponse {
    private String sealImage;

    public String getSealImage() {
        return sealImage;
    }
}
