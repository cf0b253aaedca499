/*
 * Builds a handwriting-signature request. The constructor maps the mode to a request code,
 * getBundle sends that code with the MSSP id, and onSignetResult passes a SignImageResult from its
 * factory singleton to the subclass callback.
 */
package app.signet.request;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import app.signet.model.result.SignImageResult;
import f.a.a.b.a.a.response.SignImageResultFactory;
import f.a.a.b.a.a.types.HandwritingMode;

/**
 * 注册签名请求 抽象类 此类用于表示一个发起到Signet的签名请求<br>
 * App 需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK进行签名操作需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果<br>
 * 3. 创建请求对象并实现回调函数后调用jump方法即可跳转到Signet页面完成对应操作
 */
public abstract class HandwritingRequest extends SignetRequest {

  /**
   * 注册签名构造函数
   * 
   * @param context      Android环境上下文
   * @param msspId       实名注册成功后返回的唯一ID
   * @param handwritingMode       签名模式
   */
  public HandwritingRequest(Context context, String msspId , HandwritingMode handwritingMode) {
    super(context);
    this.msspId = msspId;
    // SET_HANDWRITING gives 1010; any other mode, null included, gives 1013.
    this.requestCode = handwritingMode == HandwritingMode.SET_HANDWRITING ? 1010 : 1013;
  }

  /**
   * 注册签名结果回调函数，当有注册签名的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得注册签名资源信息则在方法中处理
   * 
   * @param result 注册签名返回的结果
   */
  public abstract void onHandwritingResult(SignImageResult result);

  @Override
  public final Bundle getBundle() {
    // A new Bundle is created on each call, so repeated calls share no state.
    Bundle bundle = new Bundle();
    bundle.putString("BUNDLE_KEY_MSSP_ID", msspId);
    bundle.putInt("BUNDLE_KEY_REQ_CODE", requestCode);
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    SignetResultUtil.onResultReturned();
    // The result is read from the factory singleton, not from the Bundle that was sent out.
    SignImageResult result = SignImageResultFactory.getInstance().buildResult();
    onHandwritingResult(result);
  }

  /**
   * 云签名ID
   */
  private String msspId;

  private int requestCode;

}
