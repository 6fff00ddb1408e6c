package Jp.DradaTro.CVS.GWLib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * クライアントがゲートウェイへ送信するリクエストメッセージを表すクラス<br>
 * <br>
 * (HTTP通信やローカルへのログ出力時のためのリクエストメッセージデータを生成する)<br>
 **/

class RequestMessage {
	
/** エンコードキャラセット */
    protected static final String ENCODE_CHARSET = "UTF-8"; //$NON-NLS-1$

/** HMACアルゴリズム(メッセージダイジェスト) */
    protected static final String HMAC_ALGORITHM = "HmacSHA1"; //$NON-NLS-1$

/** HMACアルゴリズム(ヘッダ用) */
    protected static final String HEADER_HMAC_ALGORITHM = "HMAC-SHA1-160"; //$NON-NLS-1$
    		
/** 呼び出しコマンド文字列 */
    protected String sCommand = null;

    /** Secret値 */
    protected String sSecret = null;

    /** Key値 */
    protected String sKeyHA1 = null;

    /** 言語 */
    protected String sAcceptLanguage = null;
    public static final String ACCEPT_LANGUAGE_JA = "ja";
    public static final String ACCEPT_LANGUAGE_EN = "en";
    /** Field 値 */

    protected Map mapFields = null;

    /**
     * Hidden so every message gets its values through the full constructor.
     */
    private RequestMessage(){ }

    /**
     * RequestMessageコンストラクタ<br>
     * 
     * @param sCommand
     *            呼び出しコマンド文字列
     * @param sSecret
     *            Secret値
     * @param sKeyHA1
     *            Key値
     * @param sAcceptLanguage
     *            言語
     * @param mapFields
     *            Field 値(フィールド名とフィールド値の Map)
     **/
    public RequestMessage(String sCommand, String sSecret, String sKeyHA1,
	    String sAcceptLanguage, Map mapFields) {
	this.sCommand = sCommand;
	this.sSecret = sSecret;
	this.sKeyHA1 = sKeyHA1;
	this.sAcceptLanguage = sAcceptLanguage;
	// The map is kept, not copied, so later changes to it show up in messages built afterwards.
	this.mapFields = mapFields;
    }

    /**
     * クライアントからゲートウェイ宛のHTTPリクエストメッセージを生成する。<br>
     * 生成するリクエストメッセージの形式は以下の通り。<br>
     * <blockquote style="background-color:silver;"><samp>
     * POST /cvsgw/&lt;コマンド&gt;/&lt;シークレット&gt; HTTP/1.0<br>
     * Content-type: application/x-www-form-urlencoded<br>
     * Content-length: &lt;Body部の長さ&gt;<br>
     * Content-HMAC: h=HMAC-SHA1-160; s=&lt;シークレット&gt;; v=&lt;メッセージダイジェスト&gt;<br>
     * Accept-Language: &lt;言語&gt;<br>
     * <br>
     * ...Body部(フィールド名1=フィールド値1&フィールド名2=フィールド値2...をUTF-8でURLエンコードしたもの)
     * </samp></blockquote>
     * 
     * @return ゲートウェイへ送信する HTTP リクエストメッセージ(String)
     * @exception CVSException
     *                HMAC 値の算出に失敗した場合
     **/
    public String getMessage() throws CVSException {
	// The body is built first because the header needs its length and its HMAC.
	String sMsgBody = getMessageBody();
	String sMsgHeader = getMessageHeader(sMsgBody);
	String sMsgStartLine = getMessageStartLine();
	// The header block already ends with the blank line that separates it from the body.
	return sMsgStartLine + sMsgHeader + sMsgBody;
    }

    /**
     * Proxy 経由で送信するためのリクエストメッセージを生成する。<br>
     * Start line のパスの前に指定された Proxy ホスト文字列を付加する。<br>
     *
     * @param sProxyHost
     *            Proxy ホスト文字列
     * @return ゲートウェイへ送信する HTTP リクエストメッセージ(String)
     * @exception CVSException
     *                HMAC 値の算出に失敗した場合
     **/
    public String getMessageForProxy(String sProxyHost) throws CVSException {
	String sMsgBody = getMessageBody();
	String sMsgHeader = getMessageHeader(sMsgBody);
	String sMsgStartLine = getMessageStartLineForProxy(sProxyHost);
	return sMsgStartLine + sMsgHeader + sMsgBody;
    }

    /**
     * ログ用リクエストメッセージを生成する。<br>
     * <br>
     * Body 部の tel-no と mail-addr の値をマスクしたメッセージを作成する。<br>
     * 
     * @return ログ用リクエストメッセージ(String)
     * @exception CVSException
     *                HMAC 値の算出に失敗した場合
     **/
    public String getMessageForLogging() throws CVSException {
	// The logged header carries the HMAC of the masked body, so it differs from the one sent.
	String sMsgBody = getMessageBodyForLogging();
	String sMsgHeader = getMessageHeader(sMsgBody);
	String sMsgStartLine = getMessageStartLine();
	return sMsgStartLine + sMsgHeader + sMsgBody;
    }

    /**
     * リクエストのパス文字列を編集する。<br>
     * <br>
     * 例:/cvsgw/&lt;コマンド&gt;/&lt;Secret&gt;<br>
     **/
    public String getPath() {
	// Command and secret are inserted into the path without URL encoding.
	return "/cvsgw/" + sCommand + "/" + sSecret; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * ヘッダーStart lineを取得する。<br>
     **/

    protected String getMessageStartLine() {
	return "POST " + getPath() + " HTTP/1.0\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Proxy 用のヘッダーStart lineを取得する。<br>
     * Proxy ホストが null または空の場合は通常の Start line を返す。<br>
     **/
    protected String getMessageStartLineForProxy(String sProxyHost) {

	String sProxyPath = null;
	if (sProxyHost == null) {
	    return getMessageStartLine();
	}
	if (sProxyHost.length() == 0) {
	    return getMessageStartLine();
	}
	if (sProxyHost.endsWith("/")) { //$NON-NLS-1$
	    sProxyPath = sProxyHost + getPath().substring(1);

	} else {
	    sProxyPath = sProxyHost + getPath();
	}
	return "POST " + sProxyPath + " HTTP/1.0\r\n"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * ヘッダ部分を取得する。<br>
     *
     * @param sMsgBody
     *            Body部
     * @return HTTP ヘッダ
     * @exception CVSException
     *                HMAC 値の算出に失敗した場合
     **/
    protected String getMessageHeader(String sMsgBody) throws CVSException {

	// Throws CVSException when the key is null, empty or not valid hex.
	String sHmac = Crypto.hmac(HMAC_ALGORITHM, sKeyHA1, sMsgBody);
	// Content-length counts characters. The body is URL-encoded and therefore ASCII, so this
	// equals the byte count.
	String sMsgHeader = "Content-type: application/x-www-form-urlencoded\r\n" //$NON-NLS-1$
		+ "Content-length: " + sMsgBody.length() + "\r\n" //$NON-NLS-2$ //$NON-NLS-1$
		+ "Content-HMAC: h=" + HEADER_HMAC_ALGORITHM + "; s=" + sSecret //$NON-NLS-3$ //$NON-NLS-2$
		+ "; v=" + sHmac + "\r\n" //$NON-NLS-2$ //$NON-NLS-1$
		+ "Accept-Language: " + sAcceptLanguage + "\r\n" //$NON-NLS-2$ //$NON-NLS-1$
		+ "\r\n"; //$NON-NLS-1$

	return sMsgHeader;
    }

    /**
     * Body 部を取得する。<br>
     **/
    protected String getMessageBody() throws CVSException {

	String sKey;
	String sValue = null;
	String sSep = ""; //$NON-NLS-1$
	String sBody = ""; //$NON-NLS-1$

	try {
	    // Field order follows the map's iteration order. Header and body come from the same body
	    // string, so their HMAC and length always agree.
	    Iterator itFields = mapFields.keySet().iterator();
	    while (itFields.hasNext()) {
		sKey = (String) itFields.next();
		sValue = (String) mapFields.get(sKey);
		// A null value is sent as empty, so {a=null} gives "a=". Keys must be non-null Strings.
		if (sValue == null) {
		    sValue = ""; //$NON-NLS-1$
		}
		// Example: key "name" with value "a b&c" gives "name=a+b%26c".
		sBody += sSep + URLEncoder.encode(sKey, ENCODE_CHARSET) + "=" //$NON-NLS-1$
			+ URLEncoder.encode(sValue, ENCODE_CHARSET);
		sSep = "&"; //$NON-NLS-1$
	    } // while()

	} catch (UnsupportedEncodingException x) {
	    // サポートできないエンコーディングの場合
	    throw new CVSException(CVSException.ERR_UNSUPPORTED_ENCODING);
	}

	return sBody;
    }

    /**
     * ログ用Body部を取得する。<br>
     * <br>
     * tel-no の値は伏せ字に、mail-addr の値は @ より前を伏せ字に置き換える。<br>
     **/
    protected String getMessageBodyForLogging() throws CVSException {

	String sKey;
	String sValue = null;
	String sSep = ""; //$NON-NLS-1$
	String sBody = ""; //$NON-NLS-1$

	try {
	    Iterator itFields = mapFields.keySet().iterator();
	    while (itFields.hasNext()) {
		sKey = (String) itFields.next();
		sValue = (String) mapFields.get(sKey);
		if (sValue == null) {
		    sValue = ""; //$NON-NLS-1$
		}
		// TelNOの変換
		if (sKey.toLowerCase().equals(Transaction.REQ_TEL_NO) == true) {
		    // The key match is case-insensitive, so "TEL-NO" is masked too. The mask has the same
		    // shape whatever the number's length.
		    sValue = "***-****-****";
		}
		// MailAddrの変換
		else if (sKey.toLowerCase().equals(Transaction.REQ_MAIL_ADDR) == true) {
		    int nAtIdx = sValue.indexOf('@');
		    // Only the part before @ is masked: "ab@cd" becomes "****@cd". A value with no @, or
		    // starting with @, is kept as is.
		    if (nAtIdx > 0) {
			sValue = "****" + sValue.substring(nAtIdx); //$NON-NLS-1$
		    }
		}
		// sBody組み立て処理
		sBody += sSep + URLEncoder.encode(sKey, ENCODE_CHARSET) + "=" //$NON-NLS-1$
			+ URLEncoder.encode(sValue, ENCODE_CHARSET);
		// Set after the first pair so that '&' only goes between pairs.
		sSep = "&"; // セパレータの編集 //$NON-NLS-1$
	    } 

	} catch (UnsupportedEncodingException x) {
	    // サポートできないエンコーディングの場合
	    throw new CVSException(CVSException.ERR_UNSUPPORTED_ENCODING);
	}
	return sBody;

    }

    /**
     * リクエスト時に設定した呼び出しコマンド文字列を取得する。
     * 
     * @return 呼び出しコマンド文字列
     **/
    public String getCommand() {
	return sCommand;
    }

    /**
     * リクエスト時に設定した Field 値を取得する。
     * 
     * @return Field 値
     **/
    public Map getFields() {
	return mapFields;
    }

    /**
     * リクエスト時に設定した Secret 値を取得する。
     * 
     * @return Secret 値
     **/
    public String getSecret() {
	return sSecret;
    }

    /**
     * リクエスト時に設定した言語を取得する。
     * 
     * @return 言語
     **/
    public String getAcceptLanguage() {
	return sAcceptLanguage;
    }

    /**
     * リクエスト時に設定したKey値を取得する。
     * 
     * @return Key値
     **/
    public String getKeyHA1() {
	return sKeyHA1;
    }

}
