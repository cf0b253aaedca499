/*
 * Callbacks for the end of a SIM APDU command. The two overloads differ in the third parameter:
 * answer text, or the card's SN and ICCID.
 */
package com.drarito.IdReader;

import com.drarito.IdReader.domain.SimCard;

public interface OnExecuteAPDUListener {
    /**
     * An APDU command ends (commandType SIM_TYPE_*): code 0 with the answer text, or a negative code with "".
     */
    void onFinish(int commandType, int code, String data);

    /**
     * A SIM read or write ends with the card's SN and ICCID.
     */
    void onFinish(int commandType, int code, SimCard sim);
}
