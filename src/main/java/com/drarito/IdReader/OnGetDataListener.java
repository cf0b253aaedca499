/*
 * A single callback that carries the raw bytes read on the native side, or an error state.
 */
package com.drarito.IdReader;

public interface OnGetDataListener {
    /**
     * Receives what the native side read: state 0 with the data, or a negative HolyReader.RESULT_* code.
     */
    void onGetData(int state, byte[] data);
}
