/*
 * A seal's id and name with getters only; tests read getSealId from the enterprise seal list.
 */
package sdk.lib.security.sign.client.core.bean.model;

public class SealEntry {
    private String sealId;
    private String sealName;

    public String getSealId() {
        return sealId;
    }

    public String getSealName() {
        return sealName;
    }
}
