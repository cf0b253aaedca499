/*
 * Seal list reply with an enterprise name, a count and the entries.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.model.message.BaseResponse;
import sdk.lib.security.sign.client.core.bean.model.SealEntry;

import java.util.List;

public class SealListResponse extends BaseResponse {
    private String enterpriseName;
    /**
     * total is an int, so a missing member reads as 0.
     */
    private int total;
    private List<SealEntry> sealList;

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Nothing here checks the list against total; the list may be null when absent.
     */
    public List<SealEntry> getSealList() {
        return sealList;
    }
}
