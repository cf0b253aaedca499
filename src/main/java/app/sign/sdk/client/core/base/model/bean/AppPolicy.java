/*
 * Policy holding a list of certificate entries.
 */
package app.sign.sdk.client.core.base.model.bean;

import java.util.List;

/** The APP_POLICY setting: the certificates a user gets. */
public class AppPolicy {
    private List<CertEntry> certEntries;

    /**
     * Returns the stored list itself, or null if the policy had none.
     */
    public List<CertEntry> getCertEntries() {
        return certEntries;
    }
}
