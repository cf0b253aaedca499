/*
 * Lazily created singleton that builds a HandwritingResult from the shared objectValues, choosing
 * its content by REQ_CODE: code 1051 fills a nested offline signature and certificate, any other
 * code fills job id, certificate and signed data list. The shared state is cleared before
 * returning.
 */
package f.a.a.b.a.a.response;

import app.signet.model.result.HandwritingResult;
import app.signet.model.result.OfflineSignResult;

import java.util.List;

public class SignResultFactory
  extends BaseResultFactory
{
  private static volatile SignResultFactory instance = null;
  
  private SignResultFactory() {}
  
  public static synchronized SignResultFactory getInstance()
  {
    if (instance == null) {
      instance = new SignResultFactory();
    }
    return instance;
  }
  
  public HandwritingResult buildResult()
  {
    HandwritingResult handwritingResult = new HandwritingResult();
    handwritingResult.setErrCode(String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
    // REQ_CODE must then hold a decimal integer: a missing value becomes "null", which
    // Integer.parseInt rejects with NumberFormatException before clearAll runs.
    handwritingResult.setErrMsg(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
    // Request code 1051 returns an offline signature with its certificate
    if (Integer.parseInt(String.valueOf(BaseResultFactory.objectValues.get("REQ_CODE"))) == 1051)
    {
      OfflineSignResult offlineSignResult = new OfflineSignResult();
      offlineSignResult.setSignature(String.valueOf(BaseResultFactory.objectValues.get("OFFLINE_SIGNATURE")));
      offlineSignResult.setCert(String.valueOf(BaseResultFactory.objectValues.get("OFFLINE_CERT")));
      handwritingResult.setOfflineSignResult(offlineSignResult);
    }
    else
    {
      // Any code other than 1051, such as 1050, lands here and ignores the offline fields.
      handwritingResult.setSignJobId(String.valueOf(BaseResultFactory.objectValues.get("SIGN_DATA_JOB_ID")));
      handwritingResult.setCert(String.valueOf(BaseResultFactory.objectValues.get("USER_CERT")));
      handwritingResult.setSignDataList((List)BaseResultFactory.objectValues.get("SIGN_DATA_LIST"));
    }
    BaseResultFactory.clearAll();
    return handwritingResult;
  }
}
