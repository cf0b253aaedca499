/*
 * PIN check reply carrying only errCode and errMsg.
 */
package app.model.message;

public class CheckPinResponse extends BaseResponse {
}
