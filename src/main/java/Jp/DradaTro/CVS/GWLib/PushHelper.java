package Jp.DradaTro.CVS.GWLib;

import java.security.MessageDigest;

import org.apache.log4j.Logger;

public class PushHelper {
	private final static String HMAC_ALGORITHM = "HmacSHA1";
	private static PushHelper instance = new PushHelper();

	private PushHelper() {
	}

	public static PushHelper getInstance() {
		return instance;
	}

	/**
	 * HMACの算出を行う。<br>
	 *
	 * @param provider JCEプロバイダー
	 * @param keyHA1 鍵のハッシュ値 (KEY_HA1で取得された値)
	 * @param body HMAC生成に利用するStringオブジェクト
	 * @return 生成したHMAC
	 */
	public String calcHmac(String provider, String keyHA1, String body) {
		// Returns null instead of throwing when the HMAC cannot be computed; the failure is logged
		// together with the body.
		String hmac = null;
		try {
			hmac = Crypto.hmac(provider, HMAC_ALGORITHM, keyHA1, body);
		} catch(CVSException cv) {
			Logger logger = CVSLogger.getLogger();
			logger.error(this.getClass().getName() + ".calcHmac() HMAC Calc Error." + "Body = " + body, cv);
			hmac = null;
		}

		return hmac;
	}

	/**
	 * HMACのチェックを行う。<br>
	 *
	 * @param provider JCEプロバイダー
	 * @param keyHA1 鍵のハッシュ値 (KEY_HA1で取得された値)
	 * @param body HMAC生成に利用するStringオブジェクト
	 * @param srcHmac 比較元のHMACの値
	 */
	public boolean checkHmac(String provider, String keyHA1, String body, String srcHmac) {
		boolean result = true;
		try {
			// The given value is lower-cased before comparing, so a match needs calcHmac to
			// produce lower case. A null srcHmac or a null computed HMAC gives false. The
			// comparison takes the same time wherever the values differ.
			if (MessageDigest.isEqual(srcHmac.toLowerCase().getBytes(), this.calcHmac(provider, keyHA1,body).getBytes()) == false) {
				result = false;
			}
		} catch (Exception e) {
			result = false;
		}

		return result;
	}
}
