package app.signet.request;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import app.signet.model.result.IdCardResult;
import f.a.a.b.a.a.response.SpidResultFactory;
import f.a.a.b.a.a.types.FindBackType;
import f.a.a.b.a.a.types.RegionCode;

/**
 * 身份证请求 抽象类 此类用于表示一个需要身份证信息调用Signet的请求<br>
 * App需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK进行身份证请求操作需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果<br>
 * 3. 创建请求对象并实现回调函数后调用jump方法即可跳转到Signet页面完成对应操作
 */
public abstract class IdCardRequest extends SignetRequest {

  /**
   * 二代证请求的构造函数 用于实名注册
   * 
   * @param context      Android环境上下文
   * @param name         二代证姓名
   * @param idCardNumber 用户身份证号
   * @param idCardType   用户证件类型
   */
  public IdCardRequest(Context context, String name, String idCardNumber, RegionCode idCardType) {
    // This constructor leaves requestCode at its default 1007, so the bundle carries name, card
    // number, card type and enterOrg but no PIN. idCardType must not be null, because getBundle
    // calls toString on it.
    super(context);
    this.name = name;
    this.idCardNumber = idCardNumber;
    this.idCardType = idCardType;
  }

  /**
   * 二代证请求的构造函数 用于实名注册并生成证书
   * 
   * @param context      Android环境上下文
   * @param name         二代证姓名
   * @param idCardNumber 用户身份证号
   * @param cardType     用户证件类型
   * @param userPin        生成的证书口令
   */
  public IdCardRequest(Context context, String name, String idCardNumber, RegionCode cardType, String userPin) {
    // Code 2202 makes getBundle add userPin on top of the fields sent for 1007.
    super(context);
    this.name = name;
    this.idCardNumber = idCardNumber;
    this.idCardType = cardType;
    this.userPin = userPin;
    this.requestCode = 2202;
  }

  /**
   * 带企业标识的实名注册构造函数
   * 
   * @param context      Android环境上下文
   * @param name         用户姓名
   * @param idCardNumber 用户身份证号
   * @param enterOrg     企业标识
   */
  public IdCardRequest(Context context, String name, String idCardNumber, String enterOrg) {
    // idCardType keeps its field default RegionCode.SF here, and getBundle still sends it as the
    // card type.
    super(context);
    this.name = name;
    this.idCardNumber = idCardNumber;
    this.enterOrg = enterOrg;
  }
  
  /**
   * 带企业标识的实名注册并生成证书的构造函数
   * 
   * @param context      Android环境上下文
   * @param name         用户姓名
   * @param idCardNumber 用户身份证号
   * @param enterOrg     企业标识
   * @param userPin      生成证书口令
   */
  public IdCardRequest(Context context, String name, String idCardNumber, String enterOrg , String userPin) {
    super(context);
    this.name = name;
    this.idCardNumber = idCardNumber;
    this.enterOrg = enterOrg;
    this.userPin = userPin;
    this.requestCode = 2202;
  }

  /**
   * 找回时使用的构造函数
   *
   * @param context 第一个参数用于传递Android 的运行环境
   * @param type    找回类型
   */
  public IdCardRequest(Context context, FindBackType type) {
    // Only findBackType is sent for 1011, so it must be non-null. name and idCardNumber stay null.
    super(context);
    this.findBackType = type;
    this.requestCode = 1011;
  }

  /**
   * 实名注册结果回调函数，当有实名注册的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得实名注册的资源信息则在方法中处理
   * 
   * @param result 实名注册时返回的结果实体
   */
  public abstract void onFindBackResult(IdCardResult result);

  @Override
  public final Bundle getBundle() {
    // bundle is a field, so repeated calls on the same request write into one Bundle and keep keys
    // from earlier calls.
    bundle.putInt("BUNDLE_KEY_REQ_CODE", this.requestCode);
    // 如果此请求中执行实名注册操作，则需要在此处添加参数
    if (this.requestCode == 2202) {
      bundle.putString("BUNDLE_KEY_USER_NAME", name);
      bundle.putString("BUNDLE_KEY_USER_CARDNUMBER", idCardNumber);
      bundle.putString("BUNDLE_KEY_CARD_TYPE", idCardType.toString());
      bundle.putString("BUNDLE_KEY_ENTER_ORG", enterOrg);
      bundle.putString("BUNDLE_KEY_GEN_CERT_PIN", userPin);
    } else if (this.requestCode == 1007) {
      bundle.putString("BUNDLE_KEY_USER_NAME", name);
      bundle.putString("BUNDLE_KEY_USER_CARDNUMBER", idCardNumber);
      bundle.putString("BUNDLE_KEY_CARD_TYPE", idCardType.toString());
      bundle.putString("BUNDLE_KEY_ENTER_ORG", enterOrg);
    } else if (this.requestCode == 1011) {
        // Find-back sends only the type, next to the request code.
        bundle.putString("BUNDLE_KEY_FINDBACK_BY_SIGNET", findBackType.toString());
    }
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    // The returned-result notification runs before the result is built and handed to the callback.
    SignetResultUtil.onResultReturned();
    IdCardResult result = SpidResultFactory.getInstance().buildResult();
    onFindBackResult(result);
  }

  /**
   * 请求编码
   */
  private int requestCode = 1007;
  /**
   * 用户姓名
   */
  private String name;
  /**
   * 用户身份证号
   */
  private String idCardNumber;
  /**
   * 证件类型
   */
  private RegionCode idCardType = RegionCode.SF;
  /**
   * 生成的证书口令
   */
  private String userPin;
  /**
   * 企业标识
   */
  private String enterOrg;
  /**
   * 找回类型
   */
  private FindBackType findBackType;
  /**
   * 用于携带请求数据
   */
  private Bundle bundle = new Bundle();

}
