/*
 * A seal count together with its items, serialized under the keys total and seals.
 */
package sdk.lib.security.sign.client.core.bean.model;

import java.util.List;

public class SealList {
    private int total;
    private List<SealItem> seals;

    public void setTotal(int total) {
        this.total = total;
    }

    public void setSeals(List<SealItem> seals) {
        this.seals = seals;
    }
}
