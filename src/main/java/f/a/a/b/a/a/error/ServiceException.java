/*
 * Checked exception carrying an error code with its message; the message-only constructor keeps
 * the fixed default code.
 */
package f.a.a.b.a.a.error;

public class ServiceException extends Exception
{
  private String errorCode = "0x12200000";
  
  public ServiceException(String message)
  {
    super(message);
  }
  
  public String getErrorCode()
  {
    return this.errorCode;
  }
  
  public ServiceException(String errorCode, String errorMsg)
  {
    super(errorMsg);
    this.errorCode = errorCode;
  }
}
