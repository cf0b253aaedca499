/*
 * Tells the app when the reader's USB device is attached or detached.
 */
package com.drarito.IdReader.usb;

import android.hardware.usb.UsbDevice;

public interface OnUsbStateChangedListener {
    /**
     * The reader is attached and the app may use it.
     */
    void onAttachedDevice(UsbDevice device);

    void onDetachedDevice();
}
