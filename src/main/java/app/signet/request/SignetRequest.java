/*
 * Base of every request. jump builds an Intent for SignetCoreApiActivity from the subclass's
 * getBundle, records this request in the activity's static currentRequest, and starts the
 * activity. Subclasses implement onSignetResult to read the outcome.
 */
package app.signet.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.org.bjca.signet.component.core.activity.SignetCoreApiActivity;

/**
 * SignSDK请求组件抽象对象，这是SignSDK跳转到Sign页面的基本类
 */
public abstract class SignetRequest {
  /**
   * context apk运行环境的上下文
   */
  private Context context = null;

  private SignetRequest() {
  }

  /**
   * 跳转中附带信息的Intent
   * 
   * @return 返回的Intent中附加了请求的参数，同时当前请求被登记为回调对象
   */
  private Intent getIntent() {
    Intent intent = new Intent();
    intent.setClass(context, SignetCoreApiActivity.class);
    Bundle bundle = getBundle();// 此操作需要子类实现
    // There is one static slot, so each jump replaces the previously registered request.
    SignetCoreApiActivity.currentRequest = this;
    intent.putExtras(bundle);
    return intent;
  }

  /**
   * 启动Signet中的对应页面<br>
   * 所有针对SignSDK的发起请求的操作都从此时开始<br>
   * 开发者在此步骤需要创建一个请求对象，然后调用jump方法即可跳转到Sign 页面执行此请求，上下文为空时不进行跳转
   * 
   * @return 始终返回true
   */
  public final boolean jump() {
    // With a null context nothing starts, yet true is still returned.
    if (this.context != null) {
      Intent intent = this.getIntent();
      context.startActivity(intent);
    }
    return true;
  }

  public SignetRequest(Context context) {
    this.context = context;
  }

  public abstract Bundle getBundle();

  public abstract void onSignetResult();
}
