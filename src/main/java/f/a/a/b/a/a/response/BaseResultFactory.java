/*
 * Holds static maps that the singleton result factories in this package read to fill result
 * objects, and resets them together with related caches once a result is built. Each factory's
 * buildResult reads objectValues and then calls clearAll, so stored values last for a single
 * request.
 */
package f.a.a.b.a.a.response;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;
import cn.org.bjca.signet.component.core.util.RuntimeCache;
import app.constants.ResultCodes;

import java.util.HashMap;
import java.util.Map;

public class BaseResultFactory
{
  public static volatile Map<String, String> stringValues = new HashMap<>();
  public static volatile Map<String, Object> objectValues = new HashMap<>();
  public static volatile Map<String, String> stringCache = new HashMap<>();
  
  public static void initDefaults()
  {
    objectValues.put("ERR_CODE", "0x00000000");
    objectValues.put("ERR_MSG", "成功");
  }
  
  // Resets the shared state once a result has been built
  public static final void clearAll()
  {
    SignetCoreApiActivity.pendingCallback = null;
    SignetCoreApiActivity.pendingRequest = null;
    
    stringValues.clear();
    objectValues.clear();
    
    RuntimeCache.clearSession();
    RuntimeCache.clearRequest();
    RuntimeCache.clearTemp();
    ResultCodes.processing = false;
  }
}
