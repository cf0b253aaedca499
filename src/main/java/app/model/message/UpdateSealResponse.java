/*
 * Seal update reply carrying only errCode and errMsg.
 */
package app.model.message;

public class UpdateSealResponse extends BaseResponse {
}
