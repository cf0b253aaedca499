/*
 * Lazily created singleton that builds an ActivationResult from the shared objectValues; only when
 * ERR_CODE equals "0x00000000", the value initDefaults stores, are USER_MSSPID, user name and
 * mobile copied in. The shared state is cleared afterward.
 */
package f.a.a.b.a.a.response;

import app.signet.model.result.ActivationResult;

public class UserInfoResultFactory
  extends BaseResultFactory
{
  private static UserInfoResultFactory instance = null;
  
  private UserInfoResultFactory() {}
  
  public static synchronized UserInfoResultFactory getInstance()
  {
    if (instance == null) {
      instance = new UserInfoResultFactory();
    }
    return instance;
  }
  
  public ActivationResult buildResult()
  {
    ActivationResult activationResult = new ActivationResult();
    activationResult.setErrCode(String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
    activationResult.setErrMsg(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
    // equals is called on the stored value, so ERR_CODE must be present; on any other code only
    // code and message are filled.
    if (BaseResultFactory.objectValues.get("ERR_CODE").equals("0x00000000"))
    {
      activationResult.setMsspId(String.valueOf(BaseResultFactory.objectValues.get("USER_MSSPID")));
      activationResult.setUserName(String.valueOf(BaseResultFactory.objectValues.get("USER_NAME")));
      activationResult.setMobile(String.valueOf(BaseResultFactory.objectValues.get("USER_MOBILE")));
    }
    BaseResultFactory.clearAll();
    return activationResult;
  }
}
