package Jp.DradaTro.CVS.GWLib;

import com.sun.crypto.provider.SunJCE;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC算出クラス<br>
 **/


class Crypto {
	/** 16 進テーブル */
	private static final char HEX[] =
		{
			'0',
			'1',
			'2',
			'3',
			'4',
			'5',
			'6',
			'7',
			'8',
			'9',
			'a',
			'b',
			'c',
			'd',
			'e',
			'f' };

	/**
	 * HMAC 値を獲得する。<br>
	 * キー値、メッセージ文字列に対してアルゴリズムを用いて<br>
	 * HMAC を算出し、16 進文字列として返却する。<br>
	 *
	 * @param algorithm アルゴリズム
	 * @param strKey キー値(16 進文字列)
	 * @param strMessage メッセージ文字列
	 * @return String HMAC値
	*/
	public static String hmac(
		String algorithm,
		String strKey,
		String strMessage)
		throws CVSException {
		return hmac(null, algorithm, strKey, strMessage);
	}

	/**
	 * 指定された JCE プロバイダーで HMAC 値を獲得する。<br>
	 * プロバイダーのクラスを読み込めない場合も M45 となる。<br>
	 *
	 * @param provider JCE プロバイダーのクラス名(null の場合は登録済みのプロバイダー)
	 * @param algorithm アルゴリズム
	 * @param strKey キー値(16 進文字列)
	 * @param strMessage メッセージ文字列
	 * @return String HMAC値
	*/
	public static String hmac(
		String provider,
		String algorithm,
		String strKey,
		String strMessage)
		throws CVSException {
		// Key 値の存在確認
		// Key 値が存在しない場合は、exception をスローする
		if (strKey == null || strKey.length() == 0) {
			// A missing or empty key is rejected before any work, with KEY_HA1 as the message
			// argument.
			throw new CVSException(CVSException.ERR_CONFIG_FILE,
				Config.KEY_HA1); 
		}

		// メッセージがない場合は空文字を設定
		if (strMessage == null)
			strMessage = ""; //$NON-NLS-1$

		// The key is read as hex pairs and an odd trailing character is ignored, so "abc" gives
		// one byte 0xab. A one-character key gives an empty key, which SecretKeySpec rejects, and
		// that ends in M45 like non-hex input does.
		int nKeyLength = strKey.length() / 2;

		StringBuffer hmac = null;
		try {
			// プロバイダを設定(SUN を設定)

			Security.addProvider(new SunJCE());

			// Key 値を 16 進文字から byte に変換
			byte[] aKey = new byte[nKeyLength];
			for (int i=0; i<nKeyLength; i++) {
				aKey[i] =
					(byte) Integer.parseInt(
						strKey.substring(i * 2, i * 2 + 2),
						16);
			}
			SecretKeySpec aKeySpec = new SecretKeySpec(aKey, algorithm);
			Mac mac = (provider == null) ? Mac.getInstance(algorithm)
				: Mac.getInstance(algorithm,
					(Provider) Class.forName(provider).newInstance());
			mac.init(aKeySpec);

			// getBytes uses the platform default charset, so a body with non-ASCII text hashes by
			// that charset.
			byte[] rgb = mac.doFinal(strMessage.getBytes());

			hmac = new StringBuffer();
			for (int i = 0; i < rgb.length; i++) {
				// Each byte becomes two lowercase hex digits, high nibble first: 255 gives "ff",
				// 10 gives "0a". HmacSHA1 yields 40 characters.
				hmac.append(HEX[Crypto.byte2int(rgb[i]) / 16]);
				hmac.append(HEX[Crypto.byte2int(rgb[i]) % 16]);
			}
		} catch (Exception e) {
			// 該当 No に対応したエラーメッセージを設定
			throw new CVSException(CVSException.ERR_CALCULATE_HMAC);
		}
		return hmac.toString();
	}

	/**
	 * バイト値を符号なしの int 値に変換する。<br>
	 * 
	 * @param b バイト値
	 * @return int 0～255 の値
	 */
	private static int byte2int(byte b) {
		// Example: (byte) 0xF0 is -16 and becomes 240, keeping HEX indexes within 0 to 15.
		if (b < 0)
			return b + 256;
		return b;
	}

	/**
	 * 3 つの文字列を ":" で連結した値の SHA-1 ハッシュ値を 16 進文字列で返す。<br>
	 *
	 * @param sKeyHA1
	 *            KeyHA1値
	 * @param sTxnType
	 *            取引種別
	 * @param sTimeStamp
	 *            タイムスタンプ
	 * @return ハッシュ値の 16 進文字列。算出に失敗した場合は null
	 **/

	public static String genHash(
		String sKeyHA1,
		String sTxnType,
		String sTimeStamp) {
		MessageDigest shaDigester = null;

		try {
			// Hashes key:type:time stamp. A null argument ends in the catch, so null is returned
			// instead of an exception.
			shaDigester = MessageDigest.getInstance("SHA-1");
			final String separator = ":";

			shaDigester.update(sKeyHA1.getBytes());
			shaDigester.update(separator.getBytes());
			shaDigester.update(sTxnType.getBytes());
			shaDigester.update(separator.getBytes());
			shaDigester.update(sTimeStamp.getBytes());
			byte[] baDigest = shaDigester.digest();

			StringBuffer hmac = new StringBuffer();
			for (int i = 0; i < baDigest.length; i++) {
				hmac.append(HEX[Crypto.byte2int(baDigest[i]) / 16]);
				hmac.append(HEX[Crypto.byte2int(baDigest[i]) % 16]);
			}
			return hmac.toString();
		} catch (Exception ex) {
			return null;
		}
	}


}
