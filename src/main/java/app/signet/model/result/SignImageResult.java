/*
 * BaseResult extended with one settable signature image string.
 */
package app.signet.model.result;

public class SignImageResult extends BaseResult {
    private String signImage;

    public String getSignImage() {
        return signImage;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }
}
