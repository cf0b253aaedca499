/*
 * Static handle to the running UpdateService, set in onStartCommand and cleared in onDestroy.
 */
package cn.talbevia.util;

import cn.talbevia.service.UpdateService;

public class ServiceHolder {
  public static UpdateService service;
}
