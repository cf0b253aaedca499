/*
 * Builds the activation request sent to the Signet activity. The constructor fixes the request
 * code, and getBundle turns that code and the stored strings into Bundle extras. onSignetResult
 * builds an ActivationResult from the factory singleton and hands it to the subclass callback.
 */
package app.signet.request;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import app.signet.model.result.ActivationResult;
import f.a.a.b.a.a.response.UserInfoResultFactory;

/**
 * 激活操作请求 抽象类 此类用于表示一个发起到Sign的激活请求<br>
 * App 需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK进行激活操作需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果<br>
 * 3. 创建请求对象并实现回调函数后调用jump方法即可跳转到Sign页面完成对应操作
 */
public abstract class ActivationRequest extends SignetRequest {

  /**
   * This is the only shown constructor, so every instance starts with request code 1005 and only
   * the activation code set.
   */
  @Deprecated
  /**
   * 激活的构造函数
   * 
   * @param context    第一个参数用于传递Android 的运行环境
   * @param activeCode 激活码
   */
  public ActivationRequest(Context context, String activeCode) {
    super(context);
    this.activeCode = activeCode;
    this.requestCode = 1005;
  }

  /**
   * 激活结果回调函数，当有激活的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得激活流程的资源信息则在方法中处理
   * 
   * @param result 激活流程返回的抽象结果
   */
  public abstract void onActivationResult(ActivationResult result);

  @Override
  public final Bundle getBundle() {
    // getBundle writes into the shared bundle field, so repeated calls reuse one Bundle and
    // overwrite the same keys.
    bundle.putInt("BUNDLE_KEY_REQ_CODE", this.requestCode);
    if (this.requestCode == 2201) {
      bundle.putString("BUNDLE_KEY_ACTIVE_CODE", activeCode);
      bundle.putString("BUNDLE_KEY_GEN_CERT_PIN", userPin);
    }
    // This chain is separate from the 2201 check above. Code 2201 also falls into the final else
    // and gains BUNDLE_KEY_MSSP_ID, while 1005 carries only the activation code.
    if (this.requestCode == 1005) { // 设置激活码
      bundle.putString("BUNDLE_KEY_ACTIVE_CODE", activeCode);
    } else if (this.requestCode == 1020) {
      bundle.putString("BUNDLE_KEY_ANONYMOUS_ID", anonymousId);
      bundle.putString("BUNDLE_KEY_ANONYMOUS_AUTHCODE", anonymousAuthCode);
    } else {
      bundle.putString("BUNDLE_KEY_MSSP_ID", msspId);
    }
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    SignetResultUtil.onResultReturned();
    ActivationResult result = UserInfoResultFactory.getInstance().buildResult();
    onActivationResult(result);
  }

  private String activeCode;
  private String anonymousId;
  private String anonymousAuthCode;
  private String msspId;
  private String userPin;
  private int requestCode;
  private Bundle bundle = new Bundle();
}
