package Jp.DradaTro.CVS.GWLib;

import java.io.IOException;
import java.util.PropertyResourceBundle;

/**
 * デフォルト設定値管理クラス<br>
 * <br>
 * properties ファイル形式の設定ファイルに定義されている値を元に、<br>
 * default 値を提供するためのクラス。<br>
 * 1 つだけインスタンスを生成でき、それを getInstance() で取得する。<br>
 **/


final class DefaultConfig extends PropertyResourceBundle {

	/** 読み込むプロパティファイル */
	private final static String PROPERTIES = "/cvsgwlib.properties"; //$NON-NLS-1$

	/** DefaultConfig クラスのインスタンス */
	private static DefaultConfig instance = null;

	/**
	 * デフォルトコンストラクター<br>
	 *
	 * @throws IOException
	 *             プロパティファイルの読み込みに失敗
	 **/
	private DefaultConfig() throws IOException {
		// The file is looked up at the classpath root. If it is absent the stream is null and
		// construction throws rather than giving an empty bundle.
		super(DefaultConfig.class.getResourceAsStream(PROPERTIES));
	}


	/**
	 * DefaultConfig 型のインスタンスを取得する。<br>
	 *
	 * @return DefaultConfig DefaultConfigインスタンス
	 * @throws IOException
	 *             プロパティファイルの読み込みに失敗
	 **/
	public static DefaultConfig getInstance() throws IOException {
		// Built on first call and kept afterwards. A failed load leaves instance null, so the next
		// call tries again.
		if (instance == null)
			instance = new DefaultConfig();
		return instance;
	}

	/**
	 * Default で設定されている値を取得する。<br>
	 *
	 * @param strKey
	 *            キー
	 * @return String キーに対応する Default 値
	 **/
	public String get(String strKey) {
		// Looks only in this bundle, with no parent lookup; null for a missing key.
		return (String) handleGetObject(strKey);
	}

}	 // DefaultConfig
