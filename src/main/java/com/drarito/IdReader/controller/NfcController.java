/*
 * Wraps an NfcB tag technology so open, close and the connection check share one lock and report
 * failure as false instead of throwing; transceive sends a raw command frame and returns the tag's
 * reply, or null when the exchange throws an IOException.
 */
package com.drarito.IdReader.controller;

import android.nfc.tech.NfcB;

import java.io.IOException;

public class NfcController {

    private NfcB mNfcB;

    public NfcController(NfcB nfcB) {
        mNfcB = nfcB;
    }

    /****
     * 关闭连接
     */
    public synchronized boolean close() {
        try {
            mNfcB.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /****
     * 获取当前连接的状态
     */
    public  synchronized boolean hasOpen() {
        boolean flag =false;
        try {
            flag=mNfcB.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /****
     * 打开与Nfc卡相连的连接
     */
    public  synchronized boolean open(){
        boolean flag =false;
        try {
            mNfcB.connect();
            flag =true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }
    /****
     *向Nfc卡发送命令
     */
    public   byte[] transceive(byte[] cmdbuf) {
        try {
            return mNfcB.transceive(cmdbuf);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
