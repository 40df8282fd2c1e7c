/*
 * Checked exception that pairs an integer error code with a message. Every constructor stores msg
 * with the "JCR Exception: " prefix built from diagnostic, and those given a message pass the same
 * prefixed text to the superclass.
 */
package vn.lansaria.fms.client;

public class JCRException extends Exception {

  public final static int CREATE_INSTANCE_ERROR = 1;

  public final static int UPLOAD_FILE_ERROR = 2;

  public final static int DOWNLOAD_FILE_ERROR = 3;

  public final static int CREATE_WORKSPACE_ERROR = 4;

  public final static int DELETE_WORKSPACE_ERROR = 6;

  public final static int CHANGE_PSW_ERROR = 5;

  public final static int URL_INVALID = 6;
  
  public final static int NO_REPOSITORY_AVAIABLE = 7;

  public final static int UNKOWN = 255;

  private static final long serialVersionUID = -7367113248296925665L;

  private int code;

  private String msg;

  /**
   * Static and protected, so a subclass or a later assignment changes the prefix for every
   * exception built afterwards.
   */
  protected static String diagnostic = "JCR Exception";

  public JCRException(String msg) {
    // Without an explicit code, UNKOWN (255) is used.
    this(UNKOWN, msg);
  }

  public JCRException(int code, String msg) {
    super(diagnostic + ": " + msg);
    this.code = code;
    this.msg = diagnostic + ": " + msg;
  }

  public JCRException(int code, String msg, Throwable cause) {
    super(diagnostic + ": " + msg, cause);
    this.code = code;
    this.msg = diagnostic + ": " + msg;
  }

  /**
   * getMessage is the cause's own text, and msg carries it with the prefix.
   */
  public JCRException(int code, Throwable cause) {
    super(cause);
    this.code = code;
    // Throwable builds this detail from cause.toString(), so a null cause leaves msg as "JCR
    // Exception: null".
    this.msg = diagnostic + ": " + getMessage();
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMsg() {
    return msg;
  }

  public void setMsg(String msg) {
    this.msg = msg;
  }

}
