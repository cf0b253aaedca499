/*
 * Lazily created singleton that copies the error code, message and USER_SIGN_IMAGE entry from the
 * shared objectValues into a SignImageResult, then clears the shared state.
 */
package f.a.a.b.a.a.response;

import app.signet.model.result.SignImageResult;

public class SignImageResultFactory
  extends BaseResultFactory
{
  private static SignImageResultFactory instance = null;
  
  private SignImageResultFactory() {}
  
  public static synchronized SignImageResultFactory getInstance()
  {
    if (instance == null) {
      instance = new SignImageResultFactory();
    }
    return instance;
  }
  
  public SignImageResult buildResult()
  {
    SignImageResult handwritingResult = new SignImageResult();
    handwritingResult.setErrCode(String.valueOf(BaseResultFactory.objectValues.get("ERR_CODE")));
    handwritingResult.setErrMsg(String.valueOf(BaseResultFactory.objectValues.get("ERR_MSG")));
    handwritingResult.setSignImage(String.valueOf(BaseResultFactory.objectValues.get("USER_SIGN_IMAGE")));
    // Clearing must follow the reads: clearAll empties objectValues, so the next request cannot
    // see this image.
    BaseResultFactory.clearAll();
    return handwritingResult;
  }
}
