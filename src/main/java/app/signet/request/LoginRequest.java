package app.signet.request;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import app.signet.model.result.LoginResult;
import f.a.a.b.a.a.response.SignDataResultFactory;

/**
 * 登录操作请求 抽象类 此类用于表示一个发起到Signet的登录请求<br>
 * App 需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK进行登录操作需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果<br>
 * 3. 创建请求对象并实现回调函数后调用jump方法即可跳转到Signet页面完成对应操作
 */
public abstract class LoginRequest extends SignetRequest {

  /**
   * 登录的构造函数
   * 
   * @param context 第一个参数用于传递Android 的运行环境
   * @param msspID  MSSP_ID
   * @param signId  App 生成的登录订单ID
   */
  public LoginRequest(Context context, String msspID, String signId) {
    // Code 1001 is the only login path where signId is set.
    super(context);
    this.msspID = msspID;
    this.signId = signId;
    this.requestCode = 1001;
  }

  /**
   * 不带登录订单ID的登录构造函数
   *
   * @param context 第一个参数用于传递Android 的运行环境
   * @param msspID  MSSP_ID
   */
  public LoginRequest(Context context, String msspID) {
    // For 1009 signId stays null, yet getBundle still puts the BUNDLE_KEY_SIGN_ID key with a null
    // value.
    super(context);
    this.msspID = msspID;
    this.requestCode = 1009;
  }
  /**
   * 登录结果回调函数，当有登录的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得登录流程的资源信息则在方法中处理
   * 
   * @param result 登录结果实体
   */
  public abstract void onLoginResult(LoginResult result);

  @Override
  public final Bundle getBundle() {
    // A new Bundle per call, so repeated jumps send no stale keys.
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_KEY_REQ_CODE", this.requestCode);
    bundle.putString("BUNDLE_KEY_MSSP_ID", msspID);
    bundle.putString("BUNDLE_KEY_SIGN_ID", signId);
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    // The returned-result notification comes before the result is built from
    // SignDataResultFactory.
    SignetResultUtil.onResultReturned();
    LoginResult result = SignDataResultFactory.getInstance().buildResult();
    onLoginResult(result);
  }

  private String msspID;

  private String signId;

  private int requestCode;
}
