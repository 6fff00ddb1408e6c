package Jp.DradaTro.CVS.GWLib;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

/**
 * プッシュ方式で受信したメッセージの HMAC をチェックするモジュール
 **/

public class PushAuthentication {

    /** HMACアルゴリズム */
    protected static final String HMAC_ALGORITHM = "HmacSHA1";//$NON-NLS-1$

    /** HMAC 算出に使用する Key 値 */
    protected String keyHA1 = null;

    /**
     * コンストラクタ
     * 
     * @throws CVSException
     *             KEY_HA1 が設定されていない場合
     */
    public PushAuthentication() throws CVSException {
	
	// A fresh Config holds only the file defaults, so the key comes from the properties file. An
	// empty key passes this check and later makes checkMessage return false through Crypto.hmac.
	Config oConfig = new Config();
	keyHA1 = oConfig.getKeyHA1();
	if(keyHA1 == null){
	    throw new CVSException(CVSException.ERR_CONFIG_FILE,
		    Config.KEY_HA1);
	}
	    
    }

    /**
     * HMAC値を得る
     * 
     * @param strKeyHA1
     *            秘密鍵
     * @param strMsgBody
     *            元のメッセージ
     * @return HMAC値。算出に失敗した場合は null
     **/

    public static String calcHmac(String strKeyHA1, String strMsgBody) {

	String strHmac = null;

	try {
	    // Exceptions from hmac are logged and turned into null, so callers see failure only as a
	    // null result.
	    strHmac = Crypto.hmac(HMAC_ALGORITHM, strKeyHA1, strMsgBody);
	} catch (CVSException exCVS) {
	    // ロギング
	    Logger myLogger = CVSLogger.getLogger();
	    myLogger.error(PushAuthentication.class.getName()
		    + ".calcHmac() hmac calc error. sMsgBody: "//$NON-NLS-1$
		    + strMsgBody,
		    exCVS);
	    strHmac = null;
	}

	return strHmac;
    }

    /**
     * Key値と含まれるメッセージからHmacを生成してHmac文字列が受け取ったhmac値と一致するか確認する。
     * 
     * @param strKeyHa1
     * @param strMsgBody
     * @param strReceivedHmac
     * @return マッチすればtrue
     **/
    public static boolean checkMessage(String strKeyHa1, String strMsgBody,
	    String strReceivedHmac) {
	String strHmac = calcHmac(strKeyHa1, strMsgBody);
	// A failed calculation never matches, whatever value was received.
	if (strHmac == null || strHmac.length() == 0) {
	    return false;
	}

	// The received value is lowercased because hmac emits lowercase hex. A null received value
	// throws NullPointerException here. MessageDigest.isEqual takes the same time wherever the
	// values differ.
	if (MessageDigest.isEqual(strReceivedHmac.toLowerCase().getBytes(),
		strHmac.getBytes())) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * 設定された Key値と含まれるメッセージからHmacを生成してHmac文字列が受け取ったhmac値と一致するか確認する。
     * 
     * @param sMsgBody
     *            メッセージ
     * @param sHmac
     *            HMAC値
     * @return マッチすればtrue
     **/
    public boolean checkMessage(String sMsgBody, String sHmac) {
	return PushAuthentication.checkMessage(this.keyHA1, sMsgBody, sHmac);
    }




}
