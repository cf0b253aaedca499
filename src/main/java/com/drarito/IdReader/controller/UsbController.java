/*
 * Owns a bulk connection to one USB device. open claims interface 0 and picks its bulk IN and OUT
 * endpoints; read and write move bytes through them; close releases everything. open is
 * idempotent. read and write need a successful open first, because the connection is null before
 * open and after close.
 */
package com.drarito.IdReader.controller;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbController {
    /**
     * How many milliseconds each bulk transfer may wait.
     */
    private static final int TIMEOUT = 2000;

    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mEndpointIn;
    private UsbEndpoint mEndpointOut;

    public UsbController(Context context, UsbDevice device) {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mDevice = device;
    }

    /****
     * 打开USB设备，取第一个接口的批量输入、输出端点
     */
    public synchronized boolean open() {
        if (mConnection != null) {
            return true;
        }
        if (mDevice == null || mDevice.getInterfaceCount() == 0) {
            return false;
        }
        // Only interface 0 is examined.
        mInterface = mDevice.getInterface(0);
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            // Non-bulk endpoints are skipped. If several bulk endpoints share a direction, the
            // last one wins.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mEndpointIn = endpoint;
                } else {
                    mEndpointOut = endpoint;
                }
            }
        }
        if (mEndpointIn == null || mEndpointOut == null) {
            return false;
        }
        mConnection = mUsbManager.openDevice(mDevice);
        // If claiming the interface fails, close drops the connection, so open returns false.
        if (mConnection != null && !mConnection.claimInterface(mInterface, true)) {
            close();
        }
        return mConnection != null;
    }

    /****
     * 关闭连接
     */
    public synchronized boolean close() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
        return true;
    }

    /****
     * 读取设备返回的数据，返回读到的字节数，出错为负数
     */
    public int read(byte[] buf) {
        // Returns the number of bytes read, or a negative value on an error or timeout.
        return mConnection.bulkTransfer(mEndpointIn, buf, buf.length, TIMEOUT);
    }

    /****
     * 向设备发送命令
     */
    public int write(byte[] cmdbuf) {
        return mConnection.bulkTransfer(mEndpointOut, cmdbuf, cmdbuf.length, TIMEOUT);
    }
}
