/*
 * Builds a signing request. Each constructor fixes msspId and a request code, and getBundle writes
 * the code and MSSP id, then adds the extras for that code. onSignetResult passes a
 * HandwritingResult from its factory singleton to onSignResult. Codes 1036, 1051 and 1042 read the
 * algorithm, data type, sign type, memo, offline text, data list and image fields.
 */
package app.signet.request;

import android.content.Context;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.util.SignetResultUtil;

import app.signet.model.data.SignDataItem;
import app.signet.model.result.HandwritingResult;
import f.a.a.b.a.a.response.BaseResultFactory;
import f.a.a.b.a.a.response.SignResultFactory;
import f.a.a.b.a.a.types.DataProcessMode;
import f.a.a.b.a.a.types.SignAlgorithm;
import f.a.a.b.a.a.types.SignOrAuthType;

import java.util.List;

/**
 * 签名请求 抽象类 此类用于表示一个发起到Signet的签名请求<br>
 * App 需要创建一个类来继承此类，并实现其中的抽象方法，此方法是回调函数，参考下面的描述<br>
 * 1. 使用SignSDK进行签名操作需要首先创建一个请求实例对象，此对象的创建即表示一次对Sign 的请求 <br>
 * 2. 使用new创建请求对象后需要进行请求结果监听或者回调函数等操作，在Java中通过实现其中的抽象方法完成，此过程中需要在实现方法中处理请求结果<br>
 * 3. 创建请求对象并实现回调函数后调用jump方法即可跳转到Signet页面完成对应操作
 */
public abstract class SignRequest extends SignetRequest {

  /**
   * 标准模式 签名构造函数
   * 
   * @param context    第一个参数用于传递Android 的运行环境
   * @param msspId     实名注册成功后返回的唯一ID USER_MSSPID
   * @param signId     签名订单ID
   */
  public SignRequest(Context context, String msspId, String signId) {
    super(context);
    this.msspId = msspId;
    this.signId = signId;
    // Code 1002 is the only one that sends signId as BUNDLE_KEY_SIGN_ID.
    this.requestCode = 1002;
  }

  /**
   * 仅传入msspId的签名构造函数
   * @param context    第一个参数用于传递Android 的运行环境
   * @param msspId     实名注册成功后返回的唯一ID USER_MSSPID
   */
  public SignRequest(Context context, String msspId) {
    super(context);
    // Code 1008 sends only the MSSP id and leaves signId null.
    requestCode = 1008;
    this.msspId = msspId;
  }

  /**
   * 签名结果回调函数，当有签名的操作时，需要同时实现此抽象方法 此函数为回调函数，会有SignSDK主动触发
   * 当需要取得签名流程的资源信息则在方法中处理
   * 
   * @param result 签名流程返回的结果实体
   */
  public abstract void onSignResult(HandwritingResult result);

  @Override
  public final Bundle getBundle() {
    Bundle bundle = new Bundle();
    bundle.putInt("BUNDLE_KEY_REQ_CODE", requestCode);
    bundle.putString("BUNDLE_KEY_MSSP_ID", msspId);
    // The checks are independent ifs, but they test distinct codes, so at most one of them adds
    // extras.
    if (this.requestCode == 1002) {
      bundle.putString("BUNDLE_KEY_SIGN_ID", signId);
    }
    if (this.requestCode == 1036){
      // toString is called on the algorithm, data type and sign type here, and on memo below, so
      // all four must be non-null for code 1036.
      bundle.putString("BUNDLE_KEY_ADD_SIGN_ALGO",signAlgorithm.toString());
      bundle.putString("BUNDLE_KEY_ADD_SIGN_DATATYPE",dataType.toString());
      bundle.putString("BUNDLE_KEY_ADD_SIGN_TYPE",signType.toString());
      bundle.putString("BUNDLE_KEY_ADD_MEMO",memo.toString());
      // The data list goes into BaseResultFactory's static objectValues map rather than the
      // Bundle, so it is shared by reference through that map.
      BaseResultFactory.objectValues.put("SIGN_DATA_LIST",signDataList);
    }
    if (this.requestCode == 1051) {
      bundle.putString("BUNDLE_KEY_ADD_SIGN_ALGO", signAlgorithm.toString());
      bundle.putString("BUNDLE_KEY_ADD_SIGN_DATATYPE", dataType.toString());
      bundle.putString("BUNDLE_KEY_ADD_SIGN_TYPE", signType.toString());
      bundle.putString("BUNDLE_KEY_OFFLINE_SIGN_TEXT", offlineSignText);
    }
    if (requestCode == 1042){
        // Code 1042 reuses signId as the document id, alongside the image path.
        bundle.putString("BUNDLE_KEY_DOCU_ID",signId);
        bundle.putString("BUNDLE_KEY_DOCU_IMAGE",docuImage);
    }
    return bundle;
  }

  @Override
  public final void onSignetResult() {
    SignetResultUtil.onResultReturned();
    HandwritingResult result = SignResultFactory.getInstance().buildResult();
    onSignResult(result);
  }

  /**
   * 云签名ID
   */
  private String msspId;
  /**
   * 签名请求ID
   */
  private String signId;
  /**
   * 请求的编码，表示此次请求的类型
   */
  private int requestCode;
  /**
   * 签名算法 参数类型对象传输
   * **/
  private SignAlgorithm signAlgorithm;
  /**
   * 数据类型 参数类型对象传输
   * **/
  private DataProcessMode dataType;
  /**
   * 签名类型 参数类型对象传输
   * **/
  private SignOrAuthType signType;
  /**
   * 离线签名原文
   * **/
  private String offlineSignText;
  /**
   * 备注
   * **/
  private String memo;
  /**
   * 签名的原文信息列表
   */
  private List<SignDataItem> signDataList;
  /**
   * 文档关联的图片路径
   * **/
  private String docuImage;

}
