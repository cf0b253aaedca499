/*
 * Asks the server to add signing work: algorithm, data type, memo, sign type and the data items.
 */
package app.sign.sdk.mssp.client.core.bean.message;

import app.signet.model.data.SignDataItem;

import java.util.List;

public class AddSignRequest extends BaseRequest {
    private String signAlgo;
    private String dataType;
    private String memo;
    /**
     * Items are SignDataItem, the same type that later comes back in the sign replies.
     */
    private List<SignDataItem> signDataList;
    /**
     * signType and signAlgo are free strings; nothing here checks them.
     */
    private String signType;

    public void setSignAlgo(String signAlgo) {
        this.signAlgo = signAlgo;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public void setSignDataList(List<SignDataItem> signDataList) {
        this.signDataList = signDataList;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }
}
