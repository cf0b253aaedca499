/*
 * Watches for one USB reader, matched by a fixed vendor and product ID pair, and reports attach
 * and detach to a listener. startMonitoring registers a receiver for attach, detach and a private
 * permission action, then scans devices already present. A matching device that has permission is
 * reported at once; otherwise permission is requested and the receiver reports the device when the
 * grant broadcast arrives. Detach is reported for any USB device, with no match check.
 */
package com.drarito.IdReader.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

public class UsbDeviceMonitor {
	private final String attachAction = "android.hardware.usb.action.USB_DEVICE_ATTACHED";
	private final String detachAction = "android.hardware.usb.action.USB_DEVICE_DETACHED";

	private UsbManager usbManager;

	private UsbDevice attachedDevice;

	private Context context;

	private PendingIntent permissionIntent;

	private final UsbEventReceiver receiver;

	private OnUsbStateChangedListener listener;

	/**
	 * USB广播事件监听器
	 * 
	 * 
	 */
	private class UsbEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (attachAction.equals(action)) {
				scanAttachedDevices();
			} else if (detachAction.equals(action)) {
				listener.onDetachedDevice();
			} else if ("com.android.holyreader.DEVICE_PERMISSION".equals(action)) {
				boolean permission = intent.getBooleanExtra("permission", false);
				if (permission) {
					// The device comes from the grant broadcast itself, which carries the device
					// named in the requestPermission call.
					attachedDevice = intent.getParcelableExtra("device");
					if (attachedDevice != null) {
						listener.onAttachedDevice(attachedDevice);
					}
				}
			}
		}
	}

	/**
	 * 构造监听对象
	 * 
	 * @param context
	 *            上下文对象
	 */
	public UsbDeviceMonitor(Context context) {
		this.context = context;
		usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);

		// The system sends this intent back after a permission request, adding the grant result
		// and the device.
		permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.android.holyreader.DEVICE_PERMISSION"), 0);
		receiver = new UsbEventReceiver();
	}

	/**
	 * 扫描已连接的设备
	 */
	private void scanAttachedDevices() {
		HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
		for (UsbDevice device : devices.values()) {
			if (device.getVendorId() == 0x9573 && device.getProductId() == 0x4836) {
				if (usbManager.hasPermission(device)) {
					attachedDevice = device;
					listener.onAttachedDevice(device);
				} else {
					// Nothing is reported now; the answer arrives later as the permission
					// broadcast.
					usbManager.requestPermission(device, permissionIntent);
				}
			}
		}
	}

	/**
	 * 注册USB广播事件监听器
	 */
	private void registerUsbReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(attachAction);
		filter.addAction(detachAction);
		filter.addAction("com.android.holyreader.DEVICE_PERMISSION");

		context.registerReceiver(receiver, filter);
	}

	/**
	 * 注销USB广播事件监听器
	 */
	private void unregisterUsbReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * 开始监听
	 * 
	 * @param listener
	 *            USB状态改变的监听器
	 */
	public void startMonitoring(OnUsbStateChangedListener listener) {
		this.listener = listener;
		registerUsbReceiver();
		// Scanning after registering catches a reader already plugged in, which sends no attach
		// broadcast.
		scanAttachedDevices();
	}

	/**
	 * 停止监听
	 */
	public void stopMonitoring() {
		unregisterUsbReceiver();
	}
}
