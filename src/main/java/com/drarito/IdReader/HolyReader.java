package com.drarito.IdReader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.drarito.IdReader.usb.OnUsbStateChangedListener;
import com.drarito.IdReader.usb.UsbDeviceMonitor;
import com.drarito.IdReader.utils.ReadCardUtils;

/**
 * 读卡操作类
 *
 */
public class HolyReader {
    /**
     * Result codes: zero means success and every failure is negative.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_CARD_DISCONNECT = -1;
    public static final int RESULT_NETWORK_TIMEOUT = -2;
    public static final int RESULT_DEVICE_NOFIND = -3;
    public static final int BLUETOOTH_DEV_NORMAL = 0;


    /**
     * SIM operation kinds, numbered from zero.
     */
    public static final int SIM_TYPE_APDU = 0;
    public static final int SIM_TYPE_ICCID_SN = 1;
    public static final int SIM_TYPE_WRITE_CARD = 2;
    private static final String TAG = "HolyReader";
    private Context mContext;
    final private UsbDeviceMonitor mUsbWatcher;
    private ReadCardUtils mReadCardUtils;
    private String mTransactionId;
    private String mServerIp;
    private int mServerPort;

    /**
     * The server address and port are fixed when the card utility is built here, so changing them
     * needs a new instance.
     */
    public HolyReader(Context context, String serverIp, int serverPort) {

        mContext = context;
        mServerIp = serverIp;
        mServerPort = serverPort;
        mReadCardUtils = new ReadCardUtils(mContext, mServerIp, mServerPort);
        mUsbWatcher = new UsbDeviceMonitor(mContext);
        // Logs the SDK version string once per instance.
        Log.d(TAG, "Version:SampleVendor_2.0.20");
    }

    /**
     * 设置应用id 和 key
     *
     * @param appId 应用id
     * @param appKey 应用key
     */
    public void SetAppidKey(String appId,String appKey) {
        // The constructor always assigns the utility, so this guard only matters before
        // construction finishes.
        if (mReadCardUtils != null){
            mReadCardUtils.setAppInfo(appId,appKey);
        }
    }

    /**
     * 蓝牙连接 执行APDU
     *
     * @param transactionId 交易ID
     * @param device 蓝牙设备
     * @param listener 执行结果监听器
     */
    public void executeAPDU(String transactionId, BluetoothDevice device,OnExecuteAPDUListener listener) {
        mReadCardUtils.executeApdu(transactionId, device, listener);
    }



    /**
     * 获取ICCID和SN信息
     *
     * @param device 蓝牙设备
     * @param listener 读卡结果监听器
     */
    public void getSandIccidSn(BluetoothDevice device, OnExecuteAPDUListener listener) {
        mReadCardUtils.getSimIccid(device, listener);
    }


    /**
     * 读身份证信息
     *
     * @param transactionId 交易ID
     * @param device 蓝牙设备
     * @param listener 读卡结果监听器
     * @param timeout 超时时间
     */
    public void bluetoothReadCard(String transactionId, BluetoothDevice device, OnReadCardListener listener, int timeout) {
        mReadCardUtils.readIdCardBluetoothWithType(transactionId, device, listener, timeout);
    }

    /**
     * 读身份证信息
     *
     * @param transactionId 交易ID
     * @param adapter 蓝牙适配器
     * @param listener 读卡结果监听器
     * @param timeout 超时时间
     */
    public void bluetoothReadCard(BluetoothAdapter adapter, String transactionId, OnReadCardListener listener, int timeout){
        // This overload takes the adapter first and the transaction ID second, the reverse of the
        // device overload, so argument order picks which one runs.
        mReadCardUtils.readIdCardByAdapter(adapter, transactionId, listener, timeout);
    }

    /**
     * USB读身份证信息
     *
     * @param transactionId 交易ID
     * @param usbDevice UsB设备
     * @param listener 读卡结果监听器
     */
    public void usbReadCard(String transactionId, UsbDevice usbDevice, OnReadCardListener listener) {
        mReadCardUtils.readIdCardByUsb(transactionId, usbDevice, listener);
    }

    /**
     * NFC方式读取身份证信息
     *
     * @param transactionId 交易ID
     * @param intent 数据意图
     * @param listener 读卡结果监听器
     */
    public void nfcReadCard(String transactionId, Intent intent, OnReadCardListener listener) {
        mReadCardUtils.readIdCardByNfc(transactionId, intent, listener);

    }

    /**
     * 写SIM卡
     *
     * @param transactionID 交易ID
     * @param device 蓝牙设备
     * @param listener 读卡结果监听器
     */
    public void writeSimCard(String transactionID, BluetoothDevice device, OnExecuteAPDUListener listener) {
        mReadCardUtils.writeSimCard(transactionID, device, listener);
    }


    /**
     * 开始监听USB
     *
     * @param listener Usb状态变化监听器
     */
    public void startUsbWatcher(OnUsbStateChangedListener listener) {
        // Each start should be matched by stopUsbWatcher on the same instance.
        mUsbWatcher.startMonitoring(listener);
    }

    /**
     * 结束监听USB
     */
    public void stopUsbWatcher() {
        mUsbWatcher.stopMonitoring();
    }

    /**
     * 获取SDK版本号
     *
     * @param callback 监听器
     */
    public void GerAppVer(VersionCallback callback)
    {
        mReadCardUtils.getAppVersion(callback);
    }

    /**
     * 获取设备信息
     *
     * @param device 蓝牙设备
     * @param listener 监听器
     */
    public void getDeviceId(BluetoothDevice device, OnReadCardListener listener){
        // Unlike the card-reading calls, this passes no transaction ID.
        mReadCardUtils.readDeviceId(device,listener);
    }
}
