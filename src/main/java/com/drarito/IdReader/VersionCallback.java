/*
 * Receives the error code and message of HolyReader's SDK version query.
 */
package com.drarito.IdReader;

public interface VersionCallback {
    void onResult(int errCode, String errMsg);
}
