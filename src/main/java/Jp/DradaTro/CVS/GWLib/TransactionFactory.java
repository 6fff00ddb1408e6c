/*
 * Builds Transaction objects and starting request maps from the settings Config supplies.
 * createInstance copies the gateway, proxy, trusted-host, timeout and pending settings directly
 * into the Transaction's protected fields, which this same-package class can reach. The
 * two-argument form also sets the instance's default secret and key-ha1. createRequest starts a
 * map with txn-version plus any non-empty secret, key-ha1, accept-language and dummy-type from the
 * configuration.
 */
package Jp.DradaTro.CVS.GWLib;

import java.util.Hashtable;
import java.util.Map;

//*******************************************************************
/** 取引実行クラスを生成するファクトリークラス
 *
 */
public class TransactionFactory {

	// デフォルトのリクエストメッセージエレメント値
    public static final String DEFAULT_TXN_VERSION = "1.0";

	//**************************************************************************
	/** 設定ファイルの設定を適用したTransactionを生成して返す。
	 *
	 *  @param なし
	 *  @return Transaction
	 */
	public static Transaction createInstance() {
		Config       cfg = new Config();

		Transaction trn = new Transaction();
		
		trn.sGWHostsRaw = cfg.getGWHostsRaw();
		trn.sHttpProxyHost = cfg.getHttpProxyHost();
		trn.sTrustedHostsRaw = cfg.getTrustedHostsRaw();
		
		try {
			// An unparsable timeout is ignored, leaving Transaction's default of 120.
			trn.nTimeout = Integer.parseInt(cfg.getTimeOutRaw());
		} catch (NumberFormatException e) {
		}
		
		// A null or empty setting leaves pending logging on.
		trn.setUsePendingLogging(cfg.getUsePendingLogging());
		trn.sPendingDir = cfg.getPendingDir();
		
		return trn;
	}

	//**************************************************************************
	/** 設定ファイルの設定、および Secret値とKeyHA1値を設定したTransactionを生成して
	 *  返す。
	 *
	 *  @param  secret Secret値
	 *  @param  key_ha1 KeyHA1値
	 *  @return Transaction
	 */
	public static Transaction createInstance(String secret, String key_ha1) {
		// These become defaults that a request's own secret or key-ha1 keys still override.
		Transaction trn = createInstance();
		trn.setSecret(secret);
		trn.setKeyHA1(key_ha1);
		return trn;
	}

	//**************************************************************************
	/** 設定ファイルにより、以下の属性を追加してマップに返す。
	 *   	txn-version
	 *   	secret(空の場合は追加しない)
	 *   	key-ha1(空の場合は追加しない)
	 *   	accept-language(空の場合は追加しない)
	 *   	dummy-type(空の場合は追加しない)
	 *
	 *  @param なし
	 *  @return java.util.Map
	 */
	public static Map createRequest() {
		Hashtable msg = new Hashtable();

		// TXN_VERSIONの追加
		msg.put(Transaction.REQ_TXN_VERSION, DEFAULT_TXN_VERSION);

		// 設定ファイル読み込み
		Config cfg = new Config();

		// Secretを追加
		String secret = cfg.getSecret();
		// Empty values are left out; Hashtable also rejects null values, so a null setting must be
		// skipped here.
		if(secret != null && secret.length() > 0) {
			msg.put(Transaction.REQ_SECRET, secret);
		}

		// KeyHA1を追加
		String key_ha1 = cfg.getKeyHA1();
		if(key_ha1 != null && key_ha1.length() > 0) {
			msg.put(Transaction.REQ_KEY_HA1, key_ha1);
		}

		// accept-languageを追加
		String language = cfg.getAcceptLanguage();
		if (language != null && language.length() > 0) {
			msg.put(Transaction.REQ_ACCEPT_LANGUAGE, language);
		}

		// dummy requestを追加
        String dummy_mode = cfg.getDummyType();
        if(dummy_mode != null && dummy_mode.length() > 0) {
           msg.put(Transaction.REQ_DUMMY_TYPE, dummy_mode);
        }

		return msg;
	}
}
//*******************************************************************
