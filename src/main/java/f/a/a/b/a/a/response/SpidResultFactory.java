/*
 * Lazily created singleton that builds an IdCardResult from the shared objectValues, adding
 * USER_MSSPID only when ERR_CODE equals "0x00000000", then clears the shared state.
 */
package f.a.a.b.a.a.response;

import app.signet.model.result.IdCardResult;

public class SpidResultFactory extends BaseResultFactory
{
  private static SpidResultFactory instance = null;
  
  private SpidResultFactory() {}
  
  public static synchronized SpidResultFactory getInstance()
  {
    if (instance == null) {
      instance = new SpidResultFactory();
    }
    return instance;
  }
  
  public IdCardResult buildResult()
  {
    IdCardResult idCardResult = new IdCardResult();
    idCardResult.setErrCode(String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
    idCardResult.setErrMsg(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
    // ERR_CODE must be set before this call, since equals is invoked on the stored value; any
    // other code leaves the id unset.
    if (BaseResultFactory.objectValues.get("ERR_CODE").equals("0x00000000")) {
      idCardResult.setMsspId(String.valueOf(BaseResultFactory.objectValues.get("USER_MSSPID")));
    }
    BaseResultFactory.clearAll();
    return idCardResult;
  }
}
