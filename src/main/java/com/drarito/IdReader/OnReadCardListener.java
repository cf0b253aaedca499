/*
 * Results of reading an ID card or a device ID, told apart by the type of the second parameter.
 */
package com.drarito.IdReader;

import com.drarito.IdReader.domain.IdCard;

public interface OnReadCardListener {
    /**
     * An ID-card read ends: code 0 with the card, or a negative code with null.
     */
    void onFinish(int code, IdCard card);

    /**
     * A device-ID read ends: code 0 with the ID text, or a negative code with "".
     */
    void onFinish(int code, String text);
}
