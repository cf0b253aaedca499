/*
 * Key state query carrying only token and version.
 */
package app.sign.sdk.mssp.client.core.bean.message;

public class KeyStateRequest extends BaseRequest {
}
