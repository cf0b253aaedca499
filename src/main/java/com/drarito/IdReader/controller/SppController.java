/*
 * Runs a client RFCOMM connection to one Bluetooth device and offers open, blocking read, write
 * and close over a socket and its two streams. open creates the socket only when none exists, then
 * takes both streams; hasOpen counts as connected only when both streams exist and the socket
 * reports connected. read arms a 2000 ms Handler message that closes the socket, and removes that
 * message once read returns. close releases the streams and socket and clears each field so a
 * later open starts afresh.
 */
package com.drarito.IdReader.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SppController {
    private static final String TAG = "SppController";

    private static final int MSG_TIMEOUT = 0;
    private static final long TIMEOUT = 2000L;

    /**
     * Service record UUID passed to the socket factory calls; the remote device must offer a
     * matching service record.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private BluetoothDevice mDevice;
    private BluetoothSocket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private BluetoothAdapter mAdapter;

    /**
     * Handler() binds to the Looper of the thread that constructs this object, so the timeout
     * close runs there rather than on the thread blocked in read, and that thread must have a
     * Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TIMEOUT) {
                try {
                    mSocket.close();
                    mSocket = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public static final int BLUETOOTH_DEV_UNKNOWN = -1;//未知类型
    public static final int BLUETOOTH_DEV_NORMAL = 0;//普通设备
    public static final int BLUETOOTH_DEV_VC_IDIT02 = 1;
    /**
     * Always reports BLUETOOTH_DEV_NORMAL; the other two constants are never returned here.
     */
    public int getType(){
        return BLUETOOTH_DEV_NORMAL;
    }

    BluetoothAdapter btAdapt;
    private String mAddressmac;
	public SppController(BluetoothAdapter adapter, String address) {
        btAdapt = adapter;
        mAddressmac = address;
        // Resolves the device from the address string at construction; mAdapter stays unset on
        // this path.
        mDevice = adapter.getRemoteDevice(address);
    }

    private void connectServer() {

        Log.d(TAG, "Connected,0");
        if (btAdapt.getDefaultAdapter().isEnabled()) {
            try {
                Log.d(TAG, "Connected,1");
                mAdapter = btAdapt.getDefaultAdapter();
                boolean isDiscovery = mAdapter.startDiscovery();
                Log.d(TAG, "Connected,2");
                if (true == isDiscovery) {
                    Log.d(TAG, "Connected,3");

                    Log.d(TAG, "Connected,4");
                    mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
                    Log.d(TAG, "Connected,6");
                    mAdapter.cancelDiscovery();
                    Log.d(TAG, "Connected,7");
                    try {

                        mSocket.connect();
                        Log.d(TAG, "成功连接智能电机！");
                    } catch (IOException e) {
                        try {
                            mSocket.close();
                        } catch (IOException e2) {
                            Log.d(TAG, "连接没有建立，无法关闭套接字！");
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Connection Error:" + e.getLocalizedMessage());
            }
        }
    }

    public SppController(final BluetoothDevice device) {
        mDevice = device;
    }

    /****
     * 关闭连接
     */
    public boolean close() {
        // Streams close before the socket; an IOException from any close skips the later steps and
        // returns false, leaving those fields set.
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /****
     * 获取当前连接的状态
     */
    public boolean hasOpen() {
        boolean flag = false;
        if (mInputStream == null || mOutputStream == null) {
            return false;
        }
        if (null != mSocket) {
            flag = mSocket.isConnected();
        }
        return flag;
    }

    /****
     * 打开与Spp卡相连的连接
     */
    public boolean open() {
        boolean flag = false;
        // An existing socket counts as open without any check.
        if (mSocket == null) {
            try {
                mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
                mInputStream = mSocket.getInputStream();
                mOutputStream = mSocket.getOutputStream();
                // Confirms both streams and the connection; on false, close() resets all fields so
                // the next open retries from scratch.
                flag = hasOpen();
                if (!flag) {
                    close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                close();
                mSocket = null;
            }
        } else {
            flag = true;
        }
        return flag;
    }

    /****
     * 读取Spp返回的数据，超时后关闭连接
     *
     * @param buf 读取的数据
     */
    public int read(byte[] buf) {
        int len = 0;
        // If read is still blocked after 2000 ms the handler closes the socket; an IOException
        // from read is caught and 0 is returned, while a stream that reports its end gives -1.
        mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, TIMEOUT);
        try {
            len = mInputStream.read(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Cancels the pending timeout so a read that already returned does not have its socket
        // closed later.
        mHandler.removeMessages(MSG_TIMEOUT);
        return len;
    }

    /****
     * 向Spp卡发送命令
     */
    public int write(byte[] cmdbuf) {
        try {
            mOutputStream.write(cmdbuf);
            // Reports the full buffer length, since OutputStream.write either writes all bytes or
            // throws; 0 means the write failed.
            return cmdbuf.length;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
