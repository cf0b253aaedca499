/*
 * Queries registration results without navigation, because the constructor passes a null context
 * and jump then starts no activity. onSignetResult reads the error fields from BaseResultFactory's
 * static maps and copies them into a map chosen by request code. It then passes that map to
 * onComplete.
 */
package app.signet.request;

import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.types.RegisterStep;

import java.util.HashMap;
import java.util.Map;

/**
 * 实名注册结果请求 抽象类 此类用于表示一个发起到Signet的实名注册结果请求<br>
 * App 需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK查询注册结果需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果
 */
public abstract class RegisterResultRequest extends SignetRequest {

  private RegisterStep registerType;

  /**
   * Only 1015 and 1012 lead to onComplete; any other value, including the default 0, returns
   * without a callback.
   */
  private int requestCode;

  /**
   * 查询注册结果请求的构造函数，不携带运行环境
   */
  protected RegisterResultRequest() {
    super(null);
  }

  /**
   * 注册结果回调函数，当有需要查询注册结果的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得注册结果信息的时候则需要处理返回值
   * 
   * @param result 注册操作返回的Map结果
   */
  public abstract void onComplete(Map<String, String> result);

  @Override
  public final Bundle getBundle() {
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_KEY_REQ_CODE", this.requestCode);
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    SignetResultUtil.onResultReturned();
    if (this.requestCode == 1015) {
      // 拼装返回值参数
      BaseResultFactory.stringCache.put("ERR_CODE",
          String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
      BaseResultFactory.stringCache.put("ERR_MSG",
          String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
      // 结果处理完成后进行清理
      BaseResultFactory.clearAll();
      // The map passed here is the static stringCache itself, not a copy.
      onComplete(BaseResultFactory.stringCache);
    } else if (this.requestCode == 1012) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("ERR_CODE",
          String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
      map.put("ERR_MSG",
          String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
      // The user fields are added only on success, and the match ignores case, so "0X00000000"
      // also counts.
      if (String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE"))
          .equalsIgnoreCase("0x00000000")) {
        map.put("USER_MSSPID",
            String.valueOf(BaseResultFactory.objectValues.get("USER_MSSPID")));
        map.put("USER_MOBILE",
            String.valueOf(BaseResultFactory.objectValues.get("USER_MOBILE")));
        if (this.registerType == RegisterStep.REGISTER_BACKINFO) {
          // Name and ID card number come from stringCache, not from objectValues like the fields
          // above.
          map.put("USER_NAME",
              String.valueOf(BaseResultFactory.stringCache.get("USER_NAME")));
          map.put("USER_ID_CARD_NUMBER",
              String.valueOf(BaseResultFactory.stringCache.get("USER_ID_CARD_NUMBER")));
        }
      }
      // 结果处理完成后进行清理
      BaseResultFactory.clearAll();
      onComplete(map);
    }
  }
}
