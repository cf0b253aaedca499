/*
 * Upload reply; fileId names the stored file.
 */
package app.model.message;

public class UploadFileResponse extends BaseResponse {
    private String fileId;

    public String getFileId() {
        return fileId;
    }
}
