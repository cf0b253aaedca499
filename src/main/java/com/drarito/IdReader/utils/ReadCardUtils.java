/*
 * Starts card operations on background threads that call native routines, and turns the byte
 * arrays they return into IdCard, SimCard or string results for the caller's listener. Each public
 * method stores a mode and a listener in shared fields, builds a controller for the chosen
 * transport and starts a thread; the native call reports through one of three OnGetDataListener
 * fields, which read those shared fields to pick a parser. Requests carry a JSON description of
 * the phone and app from buildRequestJson. Only the latest listener and mode are kept, so
 * overlapping calls share them.
 */
package com.drarito.IdReader.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;

import com.drarito.IdReader.HolyReader;
import com.drarito.IdReader.OnExecuteAPDUListener;
import com.drarito.IdReader.OnGetDataListener;
import com.drarito.IdReader.OnReadCardListener;
import com.drarito.IdReader.VersionCallback;
import com.drarito.IdReader.controller.NfcController;
import com.drarito.IdReader.controller.SppController;
import com.drarito.IdReader.controller.UsbController;
import com.drarito.IdReader.domain.IdCard;
import com.drarito.IdReader.domain.SimCard;

import java.util.UUID;

public class ReadCardUtils{
	private VersionCallback versionListener;
	/**
	 * Each start call replaces these thread references without stopping an earlier thread.
	 */
	private VersionThread versionThread;
	private OnExecuteAPDUListener apduListener;
	private ApduThread apduThread;
	private OnReadCardListener readListener;
	private ReadThread readThread;
	static {
		// Must load before any native method below runs; the class fails to initialise if the
		// library cannot be loaded.
		System.loadLibrary("holy-monster");
	}

	private UsbController usbController;
	private String transId;

	/**
	 * Starts at -999 and is only ever set to 0 by the success paths.
	 */
	private int resultCode = -999;
	private Context context = null;
	private int commandType = 0;
	/**
	 * Read by ReadThread.run and idCardCallback when they execute, not when the thread is created.
	 */
	private int readMode = 0; //0 read id card, 1 read device id

	private String appName;
	private int appVersion;

	/**
	 * Empty by default so buildRequestJson can trim them before setAppInfo is called; a null
	 * passed to setAppInfo would throw there.
	 */
	private String appId = "";
	private String appKey = "";

  public ReadCardUtils(Context context, String appName, int version) {
    this.context = context;
		this.appName = appName;
		this.appVersion = version;
  }

	public void setAppInfo(String id, String key) {
    this.appId = id;
		this.appKey = key;
  }

  // 转义 JSON 字符串中的反斜杠和双引号
  private static String escapeJson(String value) {
    // Backslashes are escaped first so the ones added before quotes are not doubled: a"b becomes
    // a\"b, and a\b becomes a\\b.
    return value.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  private String buildRequestJson(String transId, String by) {
    StringBuffer stringBuffer = new StringBuffer();

		// Only transId, appid, appkey and alias go through escapeJson; the build values are
		// inserted as they are. transId and by must not be null because they are trimmed.
		stringBuffer.append("{\"device\":\"" + android.os.Build.MODEL.trim() + "\",");
		stringBuffer.append("\"serial\":\"" + android.os.Build.SERIAL.trim() + "\",");
		// generateDeviceId returns 32 characters; dropping 5 more removes the four hex digits and
		// the hyphen before the second group, leaving the last 27 characters of the UUID text.
		stringBuffer.append("\"mac\":\"" + generateDeviceId().substring(5) + "\",");
		stringBuffer.append("\"ip\":\"" + NetworkUtils.getIpAddress() + "\",");
		stringBuffer.append("\"transId\":\"" + escapeJson(transId.trim()) + "\",");
		stringBuffer.append("\"appid\":\"" + escapeJson(this.appId.trim()) + "\",");
		stringBuffer.append("\"appkey\":\"" + escapeJson(this.appKey.trim()) + "\",");
		stringBuffer.append("\"alias\":\"" + escapeJson(by.trim()) + "\",");
		stringBuffer.append("\"os\":\"" + android.os.Build.VERSION.RELEASE.trim() + "\"}");

    return stringBuffer.toString();
  }

  private OnGetDataListener versionCallback = new OnGetDataListener() {

    @Override
    public void onGetData(int state, byte[] data) {
      if (state == 0) {
        resultCode = 0;
        // versionListener is used without a null check on success; getAppVersion assigns it before
        // starting the thread, so it is set by then. The data is decoded with the platform default
        // charset.
        versionListener.onResult(resultCode, new String(data));
      } else if (versionListener != null) {
        versionListener.onResult(state, null);
      }
    }
  } ;

  public void getAppVersion(VersionCallback callback) {
    versionThread = new VersionThread(appName, appVersion, versionCallback);
    this.versionListener = callback;
    versionThread.start();
  }

	private OnGetDataListener apduCallback = new OnGetDataListener() {

		@Override
		public void onGetData(int state, byte[] data) {
			if(state==0){
				resultCode=0;
                // ICCID/SN reads and card writes both return a SIM record and go to parseSimCard;
                // plain APDU replies go to the listener as a string.
                if(commandType==HolyReader.SIM_TYPE_ICCID_SN || commandType==HolyReader.SIM_TYPE_WRITE_CARD){
                    parseSimCard(data);
                }else{
                    apduListener.onFinish(commandType,resultCode, new String(data));
                }
			}else{
				if(apduListener!=null){
					apduListener.onFinish(commandType,state, "");
				}
			}
		}

	};

	public void readIdCardByAdapter(BluetoothAdapter adapter,String address,OnReadCardListener callback,  int deviceType){
		readMode=0;
		// The device address doubles as the transaction id in the request JSON.
		this.transId=address;
		SppController bluetoothController=new SppController(adapter,address);
		readThread = new ReadThread(appName, appVersion,transId,bluetoothController,  deviceType,idCardCallback);
		this.readListener= callback;
		readThread.start();
	}

	public void readIdCardByNfc(String transId,Intent intent, OnReadCardListener callback) {
		String action = intent.getAction();
		// Only ACTION_TECH_DISCOVERED starts a read; NDEF and other actions return without calling
		// the callback.
		if (android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
		} else if (android.nfc.NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// NfcB.get returns null when the tag lacks NfcB, and that null is passed on inside the
			// controller.
			NfcB nfcbTagTech = NfcB.get(tagFromIntent);
			readMode=0;
			NfcController nfcController = new NfcController(nfcbTagTech);
			readThread = new ReadThread(appName, appVersion,transId, nfcController, this.idCardCallback);
			this.readListener = callback;
			readThread.start();
		}
	}

	public void readIdCardBluetoothWithType(String transId,BluetoothDevice device, OnReadCardListener callback,  int deviceType) {
		readMode=0;
		this.transId=transId;
		SppController bluetoothController = new SppController(device);
		readThread = new ReadThread(appName, appVersion,this.transId,bluetoothController,  deviceType,idCardCallback);
		this.readListener= callback;
		readThread.start();
	}
	public void readDeviceId(BluetoothDevice device, OnReadCardListener callback) {
		readMode=1;
		SppController bluetoothController = new SppController(device);
		// The two-argument ReadThread leaves app name, version and transId unset; readMode 1 never
		// builds request JSON, so they are not needed.
		readThread = new ReadThread(bluetoothController,  idCardCallback);
		this.readListener= callback;
		readThread.start();
	}

	public void readIdCardByUsb(String transId, UsbDevice device, OnReadCardListener callback) {
		readMode=0;
		this.transId=transId;
    	usbController = new UsbController(context, device);
		readThread = new ReadThread(appName, appVersion,this.transId,usbController, idCardCallback);
		this.readListener=callback;
		readThread.start();
	}
	private OnGetDataListener idCardCallback = new OnGetDataListener() {

		@Override
		public void onGetData(int state, byte[] data) {
			// State 0 means success; a nonzero state is passed to the listener as the result code,
			// with a null card or an empty string.
			if (state == 0) {
				if(readMode==0){
					parseIdCard(data);
				}else if(readMode==1){
					readListener.onFinish(state, new String(data));
				}
			}else{
				if(readListener!=null){
					if(readMode==0){
						readListener.onFinish(state, (IdCard)null);
					}else if(readMode==1){
						readListener.onFinish(state, "");
					}
				}
			}
		}
	};

	private class VersionThread extends Thread {
	  private String appName;
	  private int appVersion;
	  private OnGetDataListener callback;

	  public VersionThread(String appName, int appVersion,OnGetDataListener callback) {
	    this.appName = appName;
	    this.appVersion = appVersion;
      this.callback = callback;
	  }

		@Override
		public void run() {
		  // Version requests send an empty transId and alias in the JSON.
		  ReadCardUtils.this.GetSerAppVer(this.appName, this.appVersion, ReadCardUtils.this.buildRequestJson("", ""), this.callback);
		}
	}

	/**
	 * Each constructor sets exactly one controller; run checks NFC, then SPP, then USB.
	 */
	private class ReadThread extends Thread {
    	private NfcController nfcController = null;
		private String appName;
	    private int appVersion;
	    /**
	     * Never assigned, so the alias in the JSON is always empty for card reads.
	     */
	    private String alias = "";
	    private String transId;
	    private SppController sppController = null;
	    private UsbController usbController = null;
	    private int deviceType = 0;
	    private OnGetDataListener callback;
		public ReadThread(String appName, int appVersion, String transId,NfcController nfcController,OnGetDataListener callback) {
			this.appName = appName;
	    	this.appVersion = appVersion;
	    	this.nfcController = nfcController;
	    	this.transId = transId;
			this.callback = callback;
		}

	    public ReadThread(String appName, int appVersion, String transId,SppController bluetoothController, int deviceType,OnGetDataListener callback) {
	        this.sppController = bluetoothController;
	        this.deviceType = deviceType;
	    	this.appVersion = appVersion;
	    	this.appName = appName;
	    	this.transId = transId;
			this.callback = callback;
	    }

		public ReadThread(String appName, int appVersion, String transId, UsbController usbController,OnGetDataListener callback) {
	        this.usbController = usbController;
	    	this.appVersion = appVersion;
	    	this.appName = appName;
	    	this.transId = transId;
			this.callback = callback;
	    }

    	public ReadThread(SppController sppController,OnGetDataListener callback) {
            this.sppController = sppController;
			this.callback = callback;

        }

		@Override
		public void run() {
			// readMode is the outer field, so a later call that changes it before this runs
			// switches the branch taken.
			if(readMode==0){

				if (nfcController != null) {
					ReadCardUtils.this.startReading(appName, appVersion, ReadCardUtils.this.buildRequestJson(transId, alias), nfcController, callback);
				} else if (sppController != null) {
					ReadCardUtils.this.startReading(appName, appVersion, ReadCardUtils.this.buildRequestJson(transId, alias), sppController, deviceType, callback);
				} else if (usbController != null) {
					ReadCardUtils.this.startReading(appName, appVersion, ReadCardUtils.this.buildRequestJson(transId, alias), usbController, callback);
				}
			}else if(readMode==1){
				ReadCardUtils.this.getDeviceId(sppController,callback);

			}
		}
	}


	private class ApduThread extends Thread {
        private int mode = 0;
        private String command;
        private SppController controller = null;
        private OnGetDataListener callback;

		public ApduThread(int mode, String command,SppController controller,OnGetDataListener callback) {
            this.mode = mode;
            this.command = command;
            this.controller = controller;
            this.callback = callback;
		}

		@Override
		public void run() {
			// A mode other than the three handled ones calls nothing, so the callback never fires.
			switch (this.mode){
                case HolyReader.SIM_TYPE_APDU:
                    ReadCardUtils.this.ExecuteAPDU(this.command, this.controller, this.callback);
                    break;
                case HolyReader.SIM_TYPE_ICCID_SN:
                    ReadCardUtils.this.GetSimIccidSn(this.controller,this.callback);
                    break;
                case HolyReader.SIM_TYPE_WRITE_CARD:
                    ReadCardUtils.this.WriteSimCard(this.command,this.controller,callback);
                    break;
            }

		}
	}

    public void executeApdu(String apduCmd, BluetoothDevice device, OnExecuteAPDUListener callback){
		commandType=HolyReader.SIM_TYPE_APDU;
		SppController bluetoothController=new SppController(device);
		apduThread = new ApduThread(commandType,apduCmd,bluetoothController, apduCallback);
		this.apduListener = callback;
		apduThread.start();

    }
	void parseSimCard(byte[] data){
		// With no listener the data is dropped and resultCode is left unchanged.
		if(apduListener!=null) {
			SimCard simCard = new SimCard();
			// Layout: data[1] holds the serial length and the serial bytes start at 2; data[13]
			// holds the ICCID length and the ICCID bytes start at 14. Example: data[13] = 10 gives
			// 20 hex characters from bytes 14 to 23. A length byte above 127 is negative as a Java
			// byte, so byteTransform returns null.
			simCard.setSn(data.length > 1 ? SimCard.byteTransform(data, 2, data[1]) : null);
			simCard.setIccid(data.length > 13 ? SimCard.byteTransform(data, 14, data[13]) : null);
			resultCode =0;
			apduListener.onFinish(commandType, resultCode, simCard);
		}
	}
	public void getSimIccid(BluetoothDevice device, OnExecuteAPDUListener callback){
		commandType=HolyReader.SIM_TYPE_ICCID_SN;
		SppController bluetoothController=new SppController(device);
		apduThread = new ApduThread(commandType, "", bluetoothController, apduCallback);
		this.apduListener = callback;
		apduThread.start();
	}

	public void writeSimCard(String writeData,BluetoothDevice device, OnExecuteAPDUListener callback){
		commandType=HolyReader.SIM_TYPE_WRITE_CARD;
		SppController bluetoothController=new SppController(device);
		apduThread = new ApduThread(commandType, writeData, bluetoothController, apduCallback);
		this.apduListener = callback;
		apduThread.start();
	}
	void parseIdCard(byte[] data){
		if(readListener!=null){
			IdCard idCard = new IdCard();
			// Text fields sit at fixed byte offsets: name 9 to 38, gender byte 39, ethnic 41 to
			// 44, birthday 45 to 60, address 61 to 130, number 131 to 166, issuing authority 167
			// to 196, issue date 197 to 212, expiry 213 to 228.
			idCard.setName(CardDataParser.decodeText(data, 9, 30));
			idCard.setGender(CardDataParser.decodeGender(data[39]));
			// The 4 ethnic bytes are first decoded as text, then mapped by decodeEthnic.
			idCard.setEthnic(CardDataParser.decodeEthnic(CardDataParser.decodeText(data, 41, 4)));
			idCard.setBirthday(CardDataParser.decodeText(data, 45, 16));
			idCard.setAddress(CardDataParser.decodeText(data, 61, 70));
			idCard.setNumber(CardDataParser.decodeText(data, 131, 36));
			idCard.setIssuing(CardDataParser.decodeText(data, 167, 30));
			idCard.setIssuingDate(CardDataParser.decodeText(data, 197, 16));
			idCard.setExpiryDate(CardDataParser.decodeText(data, 213, 16));
			idCard.setDn(CardDataParser.decodeDn(data, 1296, 32));
			// Records over 3500 bytes carry an encoded photo from byte 1328 to the end, which is
			// base64-encoded and decoded to a bitmap; shorter ones build the portrait from offset
			// 265 using the context, leaving base64 null.
			if (data.length > 3500) {
				idCard.setBase64(CardDataParser.encodeBase64(data, 1328, data.length - 1328));
				idCard.setPortrait(CardDataParser.decodeBase64Bitmap(idCard.getJpgBase64()));
			} else {
				idCard.setPortrait(CardDataParser.decodePortrait(context, data, 265));
			}
			resultCode=0;
			readListener.onFinish(resultCode, idCard);
		}
	}

  private String generateDeviceId() {

    // devIdShort is "35" plus seven digits, each a Build string's length mod 10; a BOARD of 12
    // characters contributes 2.
    String devIdShort = "35" +  android.os.Build.BOARD.length() % 10 + android.os.Build.BRAND.length() % 10
        + android.os.Build.CPU_ABI.length() % 10 + android.os.Build.DEVICE.length() % 10
        + android.os.Build.MANUFACTURER.length() % 10 + android.os.Build.MODEL.length() % 10
        + android.os.Build.PRODUCT.length() % 10;
    String serial = "";
    try {
      // SERIAL is read by reflection; if that fails, the least significant half uses a fixed
      // constant instead of the serial's hash.
      serial = android.os.Build.class.getField("SERIAL").get(null).toString();
    } catch (Exception e) {
      UUID deviceUuid = new UUID(devIdShort.hashCode(), -905839116);
			String uuid = deviceUuid.toString();
			uuid = uuid.substring(4, uuid.length());
      return uuid;
    }
    // Both halves are String hashes widened to long. The 36-character UUID text minus its first
    // four characters gives 32, starting with the last four hex digits of the first group.
    UUID deviceUuid = new UUID(devIdShort.hashCode(), serial.hashCode());
		String uuid = deviceUuid.toString();
		uuid = uuid.substring(4, uuid.length());
    return uuid;
  }

    /**
     * Implemented in the loaded native library; results come back through callback.onGetData,
     * where the listeners here treat state 0 as success.
     */
    native void startReading(String appName, int appVersion, String appJson, SppController bluetoothController, int deviceType,
                             OnGetDataListener callback);

    native void startReading(String appName, int appVersion, String appJson, NfcController nfcController,
                             OnGetDataListener callback);

	native void startReading(String appName, int appVersion, String appJson, UsbController usbController,
			OnGetDataListener callback);

	native void getDeviceId(SppController bluetoothController, OnGetDataListener callback);

	native void GetSerAppVer(String appName, int appVersion,String appJson, OnGetDataListener callback);
	native void ExecuteAPDU(String command, SppController bluetoothController, OnGetDataListener callback);
	native void GetSimIccidSn(SppController bluetoothController, OnGetDataListener callback);
	native void WriteSimCard(String command, SppController bluetoothController,  OnGetDataListener callback);
}
