/*
 * Asks for one seal image by its id.
 */
package app.sign.sdk.mssp.client.core.bean.message;

public class SealImageRequest extends BaseRequest {
    private String imageId;

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
