package Jp.DradaTro.CVS.GWLib;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * メッセージリソースクラス<br>
 * <br>
 * メッセージリソースを扱うクラスです。
 **/

public class MessageResource
{
	/**
	 *	undefined messege.(=リソースバンドル未定義)
	**/
	public static final String UNDEFINED = "undefined messege."; //$NON-NLS-1$


	/**
	 * リソースバンドルベース文字列
	**/
	protected static final String BASE_NAME = "MErrMsg"; //$NON-NLS-1$

	/**
	 * リソースバンドルオブジェクト
	**/
	protected ResourceBundle mErrMsg = null;

	/**
	 * 本クラスのインスタンス
	**/
	protected static MessageResource instance = null;


	/**
	 * コンストラクタ
	 *
	 * MErrMsg リソースバンドルを読み込む。
	**/
	protected	MessageResource ()
	{
	    // getBundle throws MissingResourceException when no MErrMsg bundle can be found.
	    mErrMsg = ResourceBundle.getBundle(BASE_NAME);
	}

	/**
	 * インスタンスの取得をします。<br>
	 * 
	 * @return インスタンス
	**/
	public static MessageResource getInstance ()
	{
		// One shared instance, so setLanguage changes the messages seen by every caller.
		if (null == instance) {
			instance = new MessageResource();
		}
		return instance;
	}
	
	/**
	 * 文字列の取得をします。<br>
	 * 
	 * @param id
	 *	キー
	 * @return　
	 *	 エラーメッセージ。未定義の場合は[UNDEFINED]を返します。
	**/
	public String find(String id)
	{
		String aString = null;
		try {
		    // getString throws for an unknown key rather than returning null, so the catch is what
		    // maps missing keys to UNDEFINED.
		    aString = mErrMsg.getString(id);
		    if(aString != null){
			return aString;
		    }
		} catch (MissingResourceException e) {
			// No operation.
		}
		return UNDEFINED;
	}

	/**
	 * 引数付き文字列の取得をします。<br>
	 * 
	 *	find(String id) で取得した文字列の最初の %d (無ければ %s) を引数で置き換える。<br>
	 *	未定義の場合や引数が null の場合は、取得した文字列をそのまま返す。<br>
	 *@param id キー
	 *@param args 文字列内に補完する引数。
	 *@return 引数で置換した文字列
	**/
	public String find( String id,String args)	{
		
		String decimalPlaceholder = "%d"; //$NON-NLS-1$
		String stringPlaceholder = "%s"; //$NON-NLS-1$
		int	i = -1;	

		String aString = this.find(id);
		
		// A message whose text equals UNDEFINED is also returned without substitution.
		if( aString.equals(UNDEFINED) == true ){return aString;}	

		if(args == null){
		return aString;
		}
	
		//  %dを検索	
		i = aString.indexOf(decimalPlaceholder); 
		// Only the first placeholder is replaced, and %s is tried only when no %d exists. For
		// example, "%d of %d" with "3" gives "3 of %d".
		if(i != -1){
		//	%dが在るの見つかったのなら引数でreplace
		StringBuffer s = new StringBuffer();
			s.append(aString.substring(0,i));
			s.append(args);
			s.append(aString.substring(i+decimalPlaceholder.length()));
			aString = s.toString();
		} else {
		    //	%dが無ければformatのplaceholderを %sとして引数をreplace
		    i = aString.indexOf(stringPlaceholder); 
		    if(i != -1){
			StringBuffer s = new StringBuffer();
			s.append(aString.substring(0,i));
			s.append(args);
			s.append(aString.substring(i+stringPlaceholder.length()));
			aString = s.toString();
		    }
		}
	

    	    return aString;
    }
            

    /**
     * ロケールを設定します。<br>
     * 
     * @param lang 言語
     * @param country 国
     * @param variant バリアント
    **/
    public void setLanguage(String lang, String country, String variant)
    {
	// All three arguments must be non-null; each is trimmed before the Locale is built.
	// The bundle is replaced only if lookup succeeds. An exception leaves the previous bundle in
	// place.
	mErrMsg = ResourceBundle.getBundle(BASE_NAME,
					   new Locale(lang.trim(),country.trim(),variant.trim()));
	
    }


    /**
     * 言語だけ設定します。<br>
     * 
     * 
     * @param lang 言語
    **/
    public void setLanguage(String lang)
    {
		mErrMsg = ResourceBundle.getBundle(BASE_NAME,new Locale(lang.trim()));
	
    }

}
