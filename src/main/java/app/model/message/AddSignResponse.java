/*
 * Reply with exactly SignInitResponse's job fields and none of its own.
 */
package app.model.message;

public class AddSignResponse extends SignInitResponse {
}
