/*
 * Holds a SIM card's ICCID and serial number as strings and supplies the byte-to-hex helper that
 * builds them.
 */
package com.drarito.IdReader.domain;

public class SimCard  {
	private static final String TAG = "SimCard";
	private String Iccid = null;
	private String Sn = null;

	public SimCard() {
	}
	
	/**
	 * Returns hex for len bytes from start; a len past the end is clamped, and a clamp leaving
	 * fewer than 2 bytes gives null. Example: 10 bytes, start 8, len 5 gives 2 bytes; start 9
	 * gives null.
	 */
	public static String byteTransform(byte[] dat, int start, int len) {
		if (dat == null || len <= 0 || start < 0 || start >= dat.length) {
			return null;
		}
		if ((dat.length - start) < len) {
			len = dat.length - start;
			if (len < 2) {
				return null;
			}
		}
		byte[] temp = new byte[len];
		for (int i = 0; i < temp.length; ++i) {
			temp[i] = dat[start + i];
		}
		return SimCard.bytesToHexString(temp);
	}

	private static String bytesToHexString(byte[] src) {
		if (src == null) {
			return null;
		}
		StringBuilder stringBuilder = new StringBuilder(src.length << 1);
		final String hexCode = "0123456789ABCDEF";
		for (int i = 0; i < src.length; ++i) {
			// The low nibble is written before the high one, so {0x98, 0x10} becomes "8901".
			stringBuilder.append(hexCode.charAt(src[i] & 0x0f));
			stringBuilder.append(hexCode.charAt((src[i] >> 4) & 0x0f));
		}
		return stringBuilder.toString();
	}

	public String getIccid() {
		return Iccid;
	}

	public String getSn() {
		return Sn;
	}

	public void setIccid(String iccid) {
		Iccid = iccid;
	}

	public void setSn(String sn) {
		Sn = sn;
	}
}
