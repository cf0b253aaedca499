/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.drarito.IdReader.bluetooth;

public interface HolyBluetoothListener {
}
