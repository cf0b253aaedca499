/*
 * Lazily created singleton that turns the shared objectValues into a LoginResult carrying error
 * code, message, certificate, signed data list and job id, then clears the shared state.
 */
package f.a.a.b.a.a.response;

import app.signet.model.result.LoginResult;

import java.util.List;

public class SignDataResultFactory
  extends BaseResultFactory
{
  private static SignDataResultFactory instance = null;
  
  private SignDataResultFactory() {}
  
  public static synchronized SignDataResultFactory getInstance()
  {
    if (instance == null) {
      instance = new SignDataResultFactory();
    }
    return instance;
  }
  
  public LoginResult buildResult()
  {
    LoginResult loginResult = new LoginResult();
    loginResult.setErrCode(String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
    loginResult.setErrMsg(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
    loginResult.setCert(String.valueOf(BaseResultFactory.objectValues.get("USER_CERT")));
    // An absent SIGN_DATA_LIST yields null here, whereas absent string keys become the text "null"
    // through String.valueOf.
    loginResult.setSignDataList((List)BaseResultFactory.objectValues.get("SIGN_DATA_LIST"));
    loginResult.setSignJobId(String.valueOf(BaseResultFactory.objectValues.get("SIGN_DATA_JOB_ID")));
    BaseResultFactory.clearAll();
    return loginResult;
  }
}
