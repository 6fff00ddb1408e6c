/*
 * Parses a gateway response body of name=value pairs joined by "&" into a Hashtable, URL-decoding
 * each name and value as UTF-8; the static getResponseInfo does all the work and instances hold no
 * state.
 */
package Jp.DradaTro.CVS.GWLib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * ゲートウェイからクライアントへ送信されるレスポンスメッセージを表すクラス<br>
 * <br>
 * (HTTP通信のレスポンスメッセージデータを解析する)<br>
 **/

class ResponseMessage
{
	
	/** エンコードキャラセット */
    protected static final String ENCODE_CHARSET = "UTF-8"; //$NON-NLS-1$


	private ResponseMessage()
	{
		// デフォルトコンストラクタ封じ
	}

	/**
	 * ResponseMessageコンストラクタ
	**/
	public	ResponseMessage(
		String	sHttpResponseBody)
	{
	}

	 /**
	  * レスポンスのbody部のフィールド名-フィールド値を解析してMapに詰めなおす。
	  * <br>
	  * "名前=値" を "&amp;" で連結した形式を想定し、名前と値をそれぞれ UTF-8 で URL デコードする。<br>
	  * 値が無い場合は空文字を設定する。
	  * 
	  * @param sHttpResponseBody
	  *            レスポンスの body 部
	  * @return 解析後のフィールド名-フィールド値の Map(Hashtable)
	  * @throws CVSException
	  *             URLデコードできない場合
	  **/
	protected static Map getResponseInfo(String sHttpResponseBody)
	    throws CVSException
	{

		StringTokenizer sTokenizer;
				
		try {
		sTokenizer = new StringTokenizer( sHttpResponseBody,"&"); //$NON-NLS-1$

		int count    = sTokenizer.countTokens();
		
		// StringTokenizer skips empty tokens, so an empty body or one made only of "&" gives an
		// empty map.
		if (count < 1) {
			return new Hashtable();
		}

		Map dataTable = new Hashtable();

		String sPair, sName, sValue;
		for(int i=0;i < count;i++) {
		
			sPair = sTokenizer.nextToken();
			
			StringTokenizer sTokenizer2 = 
				new StringTokenizer(sPair,	"="); //$NON-NLS-1$
				
			int count_i=sTokenizer2.countTokens();
			// Only a pair made solely of "=" has no tokens; returning here drops every later pair,
			// so "a=1&=&b=2" gives only a.
			if( 1 > count_i)
			{
				//解析不可能
				return	dataTable;
			}
				
			sName = sTokenizer2.nextToken();
			
			sValue = "";
			// Only the second token is used: "a=b=c" stores b, and "=x" stores name x with an
			// empty value.
			if( 1 < count_i)
			{
			sValue = sTokenizer2.nextToken();
			}
			
			// A repeated name keeps its last value.
			dataTable.put(URLDecoder.decode(sName, ENCODE_CHARSET),
					URLDecoder.decode(sValue, ENCODE_CHARSET));
			
		}
		return dataTable;
		} catch (UnsupportedEncodingException x) {
			// サポートできないエンコーディングの場合
			throw new CVSException(CVSException.ERR_UNSUPPORTED_ENCODING);
		}
	
	
		}

}
