package Jp.DradaTro.CVS.GWLib;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * 設定値管理クラス<br>
 * <br>
 * properties ファイル(/cvsgwlib.properties)に定義された値をデフォルト値として保持し、<br>
 * getters / setters の形で個別の設定値にアクセスできるようにする。<br>
 * PENDING_DIR がデフォルト値に無い場合は java.io.tmpdir の値を用いる。<br>
 **/
class Config extends Properties {
    /** 対応する GW のホスト名のプロパティ */
    public static final String GW_HOSTS = "GW_HOSTS";

    public static final String HTTP_PROXY_HOST = "HTTP_PROXY_HOST";

    /** Secret 値のプロパティ */
    public static final String SECRET = "SECRET";

    /** HMAC 算出に使用する Key 値のプロパティ */
    public static final String KEY_HA1 = "KEY_HA1";

    /** 信頼するホスト名群のプロパティ */
    public static final String TRUSTED_HOSTS = "TRUSTED_HOSTS";

    /** 言語指定のプロパティ名 */
    public static final String ACCEPT_LANGUAGE = "ACCEPT_LANGUAGE";

    /** タイムアウト値のプロパティ */

    public static final String TIMEOUT = "TIMEOUT";

    /** PendingLogging 利用有無の指定のプロパティ */
    public static final String USE_PENDING_LOGGING = "USE_PENDING_LOGGING";

    /** PendingLogging 利用時のファイル保存ディレクトリ指定のプロパティ */
    public static final String PENDING_DIR = "PENDING_DIR";

    /** ダミー種別のプロパティ */

    public static final String DUMMY_TYPE = "DUMMY_TYPE";

    /** ホスト名群の区切り文字 */
    private static final String SEPARATOR = ",";

    /**
     * デフォルトコンストラクター
     */
    public Config() {
        // The inner Properties becomes the defaults table. Values stored later through set()
        // shadow the file values without changing them, and getProperty falls back to the file
        // value when no override exists.
        super(new Properties());

        Logger myLogger = CVSLogger.getLogger();

        // Default 値を反映。但し、値が存在するものだけ。
        try {
            // Any exception while loading the defaults file is only logged. The Config still comes
            // up, with no file defaults, so PENDING_DIR is the only default.
            DefaultConfig aDefaultConfig = DefaultConfig.getInstance();
            Enumeration eDefaultKeys = aDefaultConfig.getKeys();
            while (eDefaultKeys.hasMoreElements()) {
                String strKey = (String) eDefaultKeys.nextElement();
                String strValue = aDefaultConfig.get(strKey);
                if (strValue == null) {
                    continue;
                }
                // Empty entries are skipped, so an empty value in the file behaves like an absent
                // key and getters return null rather than "".
                if (strValue.length() > 0) {
                    defaults.setProperty(strKey, strValue);
                }
            }
        } catch (Exception ex) {
            myLogger.fatal("Cache exception from "
                    + "DefaultConfig.getInstance().", ex);
        }

        /*
         * PENDING_DIR がデフォルト設定に無い場合は java.io.tmpdir を利用する
         */
        if (defaults.get(PENDING_DIR) == null) {
            // This runs after the file values are copied, so a non-empty PENDING_DIR in the file
            // wins over java.io.tmpdir.
            defaults.setProperty(PENDING_DIR, System
                    .getProperty("java.io.tmpdir"));
        }

        // Only the defaults table is listed; overrides set later are not logged.
        myLogger.debug("***** DefaultConfig values *****");
        Enumeration eKeys = defaults.keys();
        while (eKeys.hasMoreElements()) {
            String strKey = (String) eKeys.nextElement();
            myLogger.debug(strKey + " = " + defaults.get(strKey));
        }
        myLogger.debug("***** DefaultConfig values *****");
    }

    /**
     * Object のクローンを生成する<br>
     *
     * @return Object クローン
     **/
    public Object clone() {
        // The new Config reloads its own defaults from the file, so only the overrides in this
        // table need copying; keySet() does not include defaults.
        Config aConfig = new Config();
        Set aKeySet = keySet();
        Iterator iKeys = aKeySet.iterator();
        while (iKeys.hasNext()) {
            String akey = (String) iKeys.next();
            // Every override must have a String key and value: the cast needs a String key, and
            // getProperty gives null, which put refuses, for any other value.
            aConfig.put(akey, get(akey));
        }
        return aConfig;
    }

    /************************************************************************
     * 読み込みクラス用のヘルパー
     **************************************************************************/
    private String get(String strKey) {
        // Looks in this table first, then in the defaults; null when neither has the key.
        return getProperty(strKey);
    }

    /**
     * 設定値の保持を行う (内部用)
     *
     * @param strkey
     *            キー
     * @param strValue
     *            valueにセットする値
     **/
    private void set(String strkey, String strValue) {
        // Properties stores into a Hashtable, so a null key or value throws NullPointerException.
        setProperty(strkey, strValue);
    }

    /**
     * GWのホスト名群の文字列を取得する。<br>
     *
     * @return String 対応するGWのホスト名群をカンマ区切りで連結した文字列を返す。
     **/
    public String getGWHostsRaw() {
        return get(GW_HOSTS);
    }

    /**
     * GWのホスト名群をVectorで取得する。<br>
     *
     * @return Vector 前後の空白を除いた各ホスト名を格納して返す。未設定の場合は空のVector。
     **/
    public Vector getGWHosts() {
        // An unset value gives an empty Vector.
        if (getGWHostsRaw() == null) {
            return new Vector();
        }

        // Example: "a, b ,,c," gives ["a", "b", "", "c"]. The inner empty entry is kept and
        // String.split drops trailing empty entries.
        String[] astrGWHosts = getGWHostsRaw().split(SEPARATOR);
        Vector vGWHosts = new Vector();
        for (int i = 0; i < astrGWHosts.length; i++) {
            vGWHosts.add(astrGWHosts[i].trim());
        }
        return vGWHosts;
    }

    /**
     * GWのホスト名群の文字列をそのままGW_HOSTSプロパティで保持する。
     *
     * @param strKeys
     *            カンマ区切りのホスト名群
     **/
    public void setGWHostsRaw(String strKeys) {
        set(GW_HOSTS, strKeys);
    }

    /**
     * GWのホスト名群をセットする。
     * 各要素の前後の空白を除き、カンマ区切りで連結して
     * {@link #setGWHostsRaw(String) setGWHostsRaw()} で保持する。
     *
     * @param keys
     *            ホスト名(String)の Collection
     * @throws NoSuchElementException
     *             連結結果が空の場合
     **/
    public void setGWHosts(Collection keys) {
        // Example: [" a ", "b"] is stored as "a,b". The separator is added only once the buffer is
        // non-empty, so ["", "b"] stores "b" while ["a", "", "b"] stores "a,,b". A null element
        // throws NullPointerException at trim.
        StringBuffer sbuffer = new StringBuffer();
        Iterator iKeys = keys.iterator();
        String strVal;
        while (iKeys.hasNext()) {
            if (sbuffer.length() > 0) {
                sbuffer.append(SEPARATOR);
            }
            strVal = ((String) iKeys.next()).trim();
            sbuffer.append(strVal);
        }
        // An empty collection, or one of blank names only, throws and leaves the stored value
        // unchanged.
        if (sbuffer.length() > 0) {
            setGWHostsRaw(sbuffer.toString());
        } else {
            throw new NoSuchElementException("No Element.");
        }
    }

    /**
     * Secret を取得する。<br>
     *
     * @return String secretの文字列を返す。
     **/
    public String getSecret() {
        return get(SECRET);
    }

    /**
     * Secret を設定する。<br>
     *
     * @param strSecret
     *            secretの文字列
     **/
    public void setSecret(String strSecret) {
        set(SECRET, strSecret);
    }

    /**
     * KeyHA1を取得する。<br>
     *
     * @return String keyHA1の文字列を返す。
     **/
    public String getKeyHA1() {
        return get(KEY_HA1);
    }

    /**
     * KeyHA1 を設定する。<br>
     *
     * @param strKeyHA1
     *            keyHA1 の文字列
     **/
    public void setKeyHA1(String strKeyHA1) {
        set(KEY_HA1, strKeyHA1);
    }

    /**
     * 信頼するホスト名群の文字列を取得する。<br>
     *
     * @return String ホスト名群をカンマ区切りで連結した文字列を返す。
     **/
    public String getTrustedHostsRaw() {
        return get(TRUSTED_HOSTS);
    }

    /**
     * 信頼するホスト名群をVectorで取得する。<br>
     *
     * @return Vector 前後の空白を除いた各ホスト名を格納して返す。未設定の場合は空のVector。
     **/
    public Vector getTrustedHosts() {
        // Same null and split rules as getGWHosts.
        if (getTrustedHostsRaw() == null) {
            return new Vector();
        }

        String[] astrTrustedHosts = getTrustedHostsRaw().split(SEPARATOR);
        Vector vTrustedHosts = new Vector();
        for (int i = 0; i < astrTrustedHosts.length; i++) {
            vTrustedHosts.add(astrTrustedHosts[i].trim());
        }
        return vTrustedHosts;
    }

    /**
     * 信頼するホスト名群の文字列をそのまま設定する。<br>
     *
     * @param strKeys
     *            カンマ区切りのホスト名群
     **/
    public void setTrustedHostsRaw(String strKeys) {
        set(TRUSTED_HOSTS, strKeys);
    }

    /**
     * 信頼するホスト名群をセットする。
     * 各要素の前後の空白を除き、カンマ区切りで連結して保持する。
     *
     * @param keys
     *            ホスト名(String)の Collection
     * @throws NoSuchElementException
     *             連結結果が空の場合
     **/

    public void setTrustedHosts(Collection keys) {
        // Same joining rules and empty check as setGWHosts.
        StringBuffer sbuffer = new StringBuffer();
        Iterator iKeys = keys.iterator();
        String strVal;
        while (iKeys.hasNext()) {
            if (sbuffer.length() > 0) {
                sbuffer.append(SEPARATOR);
            }
            strVal = ((String) iKeys.next()).trim();
            sbuffer.append(strVal);
        }
        if (sbuffer.length() > 0) {
            setTrustedHostsRaw(sbuffer.toString());
        } else {
            throw new NoSuchElementException("No Element.");
        }
    }

    /**
     * TIMEOUTを取得する。<br>
     *
     * @return String timeOutの文字列を返す。
     **/
    public String getTimeOutRaw() {
        return get(TIMEOUT);
    }

    /**
     * timeOutを設定する。<br>
     *
     * @param timeOut
     *            timeOutの文字列
     **/

    public void setTimeOutRaw(String timeOut) {
        set(TIMEOUT, timeOut);
    }

    /**
     * PendingLogging利用の有無を取得する。<br>
     *
     * @return String "true" / "false" などの設定文字列を返す。
     **/
    public String getUsePendingLogging() {
        return get(USE_PENDING_LOGGING);
    }

    /**
     * UsePendingLoggingを設定する。<br>
     *
     * @param isLoggingUse
     *            true で "true"、false で "false" を設定する
     **/
    public void setUsePendingLogging(boolean isLoggingUse) {
        // Stores lowercase "true" or "false". A value taken from the file is returned exactly as
        // written.
        if (isLoggingUse == true) {
            set(USE_PENDING_LOGGING, "true");
        } else {
            set(USE_PENDING_LOGGING, "false");
        }
    }

    /**
     * PendingDirを取得する。<br>
     *
     * @return String pendingDirの文字列を返す。
     **/
    public String getPendingDir() {
        return get(PENDING_DIR);
    }

    /**
     * PendingDirを設定する。<br>
     *
     * @param pendingDir
     *            ディレクトリ名
     **/
    public void setPendingDir(String pendingDir) {
        set(PENDING_DIR, pendingDir);
    }

    /**
     * HTTP_PROXY_HOSTを取得する。<br>
     *
     * @return String HTTP_PROXY_HOSTの文字列を返す。
     **/
    public String getHttpProxyHost() {
        return get(HTTP_PROXY_HOST);
    }

    /**
     * HTTP_PROXY_HOSTを設定する。<br>
     *
     * @param httpProxyHost
     *            httpProxyHostの文字列
     **/
    public void setHttpProxyHost(String httpProxyHost) {
        set(HTTP_PROXY_HOST, httpProxyHost);
    }

    /**
     * Accept-Languageを取得する。<br>
     *
     * @return String Accept-Languageの文字列を返す。
     **/
    public String getAcceptLanguage() {
        return get(ACCEPT_LANGUAGE);
    }

    /**
     * Accept-Languageを設定する。<br>
     *
     * @param lang
     *            ja/enをセット
     **/
    public void setAcceptLanguage(String lang) {
        set(ACCEPT_LANGUAGE, lang);
    }

    /**
     *
     * DummyTypeの値を取得する。<br>
     *
     * @return String DummyTypeの文字列を返す。
     **/
    public String getDummyType() {
        return get(DUMMY_TYPE);
    }

    /**
     *
     * DummyTypeを設定する。<br>
     *
     * @param dummyType
     *            文字列
     */
    public void setDummyType(String dummyType) {
        set(DUMMY_TYPE, dummyType);
    }
} // Config
