/*
 * Looks up action codes by key in the ActionCode resource bundle through one shared instance that
 * getInstance creates on the first call and then reuses. find returns UNDEFINED for a missing key
 * or an empty value instead of throwing.
 */
package Jp.DradaTro.CVS.GWLib;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * アクションコード取得クラス
*/
public final class ActionResource {
  public static final String UNDEFINED = "-01";
  
  protected ResourceBundle actionCode = null;
  protected static ActionResource instance = null;
  
  protected static final String BASE_NAME = "ActionCode";
  
  private ActionResource() {
    // If the bundle cannot be found, getBundle throws MissingResourceException here, and it
    // propagates out of getInstance.
    actionCode = ResourceBundle.getBundle(BASE_NAME);
  }
  
  /**
   * インスタンス取得
   *
   * @return ActionResource
   */
  public static ActionResource getInstance() {
    if (instance == null) {
      instance = new ActionResource();
    }
    return instance;
  }
  
  /**
   * パラメータのアクションコードを取得
   *
   * @param key 検索文字列
   * @return String アクションコード
   */
  public String find(String key) {
    try {
      String value = actionCode.getString(key);
      if (value == null || value.length() == 0) {
        return UNDEFINED;
      }
      return value;
    } catch (MissingResourceException mre) {
      return UNDEFINED;
    }
  }
}
