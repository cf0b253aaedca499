/*
 * Holds the offline signature cache path: two fixed strings, each passed through StringUtil.encode
 * and cut to its first few characters, joined with slashes.
 */
package app.common;

import cn.org.bjca.signet.component.core.util.StringUtil;

public interface StorageConstants {
	/** 【常量】离线签名数据缓存路径 **/
	public static final String offlineCacheDir = "/" + StringUtil.encode("ACME".getBytes()).substring(0, 4) + "/" + StringUtil.encode("offlineSignCache".getBytes()).substring(0, 6);

}
