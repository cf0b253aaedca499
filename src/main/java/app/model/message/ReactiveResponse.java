/*
 * Reactivation reply carrying only errCode and errMsg.
 */
package app.model.message;

public class ReactiveResponse extends BaseResponse {
}
