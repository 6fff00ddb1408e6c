/*
 * Carries a GWLib error code string alongside the usual message or cause, so callers can branch on
 * getCode rather than on exception types. Each code is the letter M followed by two digits. The
 * tens digit groups codes into request problems, server communication, recovery and local resource
 * errors.
 */
package Jp.DradaTro.CVS.GWLib;

/**
 * GWLibで使用する例外クラス
 */
public class CVSException extends Exception {
  //--- エラーコード
  // 正常終了、及びGWにリクエストするコマンドのタグ無し
  public static final String ERR_HEAD = "M";
  public static final String ERR_SUCCESS = "M00";
  public static final String ERR_MISS_COMMAND = "M01";
  // ここから先はマルチペイメントサーバーとの方式異常時
  public static final String ERR_WRITE_SOCKET = "M10";
  public static final String ERR_CONNECT_PAY_SERVER = "M11";
  public static final String ERR_CONNECT_PROXY_SERVER = "M12";
  public static final String ERR_CONNECT_TIMEOUT = "M13";
  public static final String ERR_SERVER_UNAUTHORIZED = "M14";
  public static final String ERR_SERVER_FORBIDDEN = "M15";
  public static final String ERR_SERVER_NOTFOUND = "M16";
  public static final String ERR_SERVER_INTERNAL = "M17";
  public static final String ERR_SERVER_BAD_GATEWAY = "M18";
  public static final String ERR_SERVER_SERVICE_UNAVAILABLE = "M19";
  /**
   * ComServer uses this code for any HTTP status without its own code, and passes the numeric
   * status as the message.
   */
  public static final String ERR_SERVER_STATUS_CODE = "M20";
  public static final String ERR_INVARID_HTTP_RESPONSE = "M21";
  // ここから先はリカバリー処理での異常
  public static final String ERR_PENDING = "M31";
  // ここから先はリソースエラーかホスト異常
  public static final String ERR_CONFIG_FILE = "M41";
  public static final String ERR_SYSTEM_RESOURCE = "M42";
  public static final String ERR_WRITE_PENDING_FILE = "M43";
  public static final String ERR_PERMIT_PENDING_DIRECTORY = "M44";
  public static final String ERR_CALCULATE_HMAC = "M45";
  public static final String ERR_UNSUPPORTED_ENCODING = "M46";

  //--- メンバ変数
  protected String code = ERR_SUCCESS;

  /**
   * GWLibで保障する例外クラス
   * 
   * @param code
   *          ERROR種類を指すコード
   */
  public CVSException(String code) {
    super();
    this.code = code;
  }

  /**
   * GWLibで保障する例外クラス
   * 
   * @param code
   * @param message
   */
  public CVSException(String code, String message) {
    super(message);
    this.code = code;
  }

  /**
   * GWLibで保障する例外クラス
   * 
   * @param code
   * @param cause
   */
  public CVSException(String code, Throwable cause) {
    super(cause);
    this.code = code;
  }

  /**
   * サーバが返したエラーコードまたはGWLib固有コードを取得
   * 
   * @return error code
   */
  public String getCode() { return this.code; }

  /**
   * Drops the leading letter and parses the rest as a decimal number, so M13 gives 13. A bare M
   * leaves an empty string, which fails to parse and returns 0.
   */
  public int getCodeInt() {
    try {
      return Integer.parseInt(this.code.substring(1));
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
