/*
 * Sends one request map to a gateway server and returns the reply as a response map, with each
 * CVSException turned into a local error map. doTransaction first runs analyzeRequestMap, which
 * splits configuration keys, control keys and data fields. It then tries the gateway hosts in
 * rotation through a single ComServer and parses the reply with ResponseMessage. A queued status
 * triggers a pending record written by pending. replaseMessage then fills in the message and
 * action code for the error code. The settings fields are shared by every call on the instance:
 * TransactionFactory fills them, and configuration keys inside any request overwrite them for all
 * later calls.
 */
package Jp.DradaTro.CVS.GWLib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

//*******************************************************************
/** 取引実行クラス
 *
 */
public class Transaction {

    //--- 共通定数 ---
    protected static final String ITEM_SEPARATOR = ",";

    /**
     * A command value; sendMServer stores whatever command it receives under REQ_COMMAND.
     */
    public static final String CMD_ENTRY = "entry";

    // Accept-Language ヘッダ指定時の言語
    // 現在サポートしている言語:日本語、英語
    public static final String ACCEPT_LANGUAGE_JA = "ja";
    public static final String ACCEPT_LANGUAGE_EN = "en";

    //--- メンバ ---
    protected Logger logger = null;
    /**
     * These settings come from TransactionFactory and can be overwritten by configuration keys in
     * a request passed to analyzeRequestMap; new values stay on the instance afterwards.
     */
    protected String sGWHostsRaw = null;
    protected String sHttpProxyHost = null;
    protected String sTrustedHostsRaw = null;
    /**
     * Handed to ComServer as its timeout; 120 remains when the configured value does not parse.
     */
    protected int nTimeout = 120;
    /**
     * Stays true unless setUsePendingLogging receives a case-insensitive "false".
     */
    protected boolean fUsePendingLogging = true;
    protected String sPendingDir = null;
    /**
     * Defaults for each request; a request carrying its own secret or key-ha1 key overrides them
     * for that call only, without changing these fields.
     */
    protected String sSecret = null;
    protected String sKeyHA1 = null;


    //--- 設定パラメータ ---
    // 初期化メッセージエレメント
    public static final String INIT_GW_HOSTS = "gw-hosts";
    public static final String INIT_HTTP_PROXY_HOST = "http-proxy-host";
    public static final String INIT_TRUSTED_HOSTS = "trusted-hosts";
    public static final String INIT_TIMEOUT = "timeout";
    // pending 関連ログ設定
    public static final String INIT_USE_PENDING_LOGGING = "use-pending-logging";
    public static final String INIT_PENDING_DIR = "pending-dir";

    // リクエストメッセージエレメント
    public static final String REQ_COMMAND = "command";
    public static final String REQ_SECRET = "secret";
    public static final String REQ_KEY_HA1 = "key-ha1";
    public static final String REQ_ACCEPT_LANGUAGE = "accept-language";


    /**
     * Of the request keys, only order-id, cvs-type, txn-type and amount are listed at info level
     * by doTransaction; tel-no and mail-addr are masked in the debug and pending logs.
     */
    public static final String REQ_ORDER_ID = "order-id";
    public static final String REQ_CVS_TYPE = "cvs-type";
    public static final String REQ_TXN_TYPE = "txn-type";
    public static final String REQ_AMOUNT = "amount";
    public static final String REQ_NAME1 = "name1";
    public static final String REQ_NAME2 = "name2";
    public static final String REQ_KANA = "kana";
    public static final String REQ_TEL_NO = "tel-no";
    public static final String REQ_PAY_LIMIT = "pay-limit";
    public static final String REQ_MAIL_ADDR = "mail-addr";
    public static final String REQ_PAYMENT_TYPE = "payment-type";
    public static final String REQ_FREE1 = "free1";
    public static final String REQ_FREE2 = "free2";
    public static final String REQ_DUMMY_TYPE = "dummy-type";

    /**
     * txn-version is not claimed by analyzeRequestMap, so it travels in the fields, from where
     * setLocalError copies it into error responses.
     */
    public static final String REQ_ERR_CODE = "err-code";
    public static final String REQ_TXN_VERSION = "txn-version";


    // レスポンスメッセージエレメント
    public static final String RES_MSTATUS = "MStatus";
    /**
     * The two failure-q-or-* statuses mark a queued outcome, and doTransaction writes a pending
     * record for either one.
     */
    public static final String RES_MSTATUS_SC = "success";
    public static final String RES_MSTATUS_FH = "failure-hard";
    public static final String RES_MSTATUS_FC = "failure-q-or-cancel";
    public static final String RES_MSTATUS_FD = "failure-q-or-discard";
    public static final String RES_MERRMSG = "MErrMsg";
    public static final String RES_MERRLOC = "MErrLoc";
    public static final String RES_MERRLOC_AT_MDK = "cvmdklib";
    public static final String RES_AUX_MSG = "aux-msg";
    public static final String RES_ACTION_CODE = "action-code";
    public static final String RES_TXN_VERSION = "txn-version";
    public static final String RES_ORDER_ID = "order-id";
    public static final String RES_ORDER_CTL_ID = "order-ctl-id";
    public static final String RES_MERCH_TXN = "merch-txn";
    public static final String RES_CUST_TXN = "cust-txn";
    public static final String RES_ERR_CODE = "err-code";

    public static final String RES_RECEIPT_NO = "receipt-no";
    public static final String RES_PAYMENT_TYPE = "payment-type";
    public static final String RES_HARAIKOMI_URL = "haraikomi-url";
    public static final String RES_REF_CODE = "ref-code";

    //*******************************************************************
    /** コンストラクタ(protected)
     *
     *  <p>本メソッドはprotectedです。
     *
     *  @param    なし
     */
    protected Transaction() {
        //Start: ログ出力
        logger = CVSLogger.getLogger();
        //End:
    }

    //*******************************************************************
    /** Mサーバ Timeoutの取得
     *
     *  @return Mサーバ Timeout
     */
    public int getTimeout() {
        return nTimeout;
    }

    //*******************************************************************
    /** Mサーバ Timeoutの設定
     *
     *  @param nTimeout Mサーバ Timeout
     */
    public void setTimeout(int nTimeout) {
        this.nTimeout = nTimeout;
    }

    //*******************************************************************
    /**  保留処理ログ出力先ディレクトリの設定
     *
     *  @param sPendingDir 保留処理ログ出力先ディレクトリ
     */
    public void setPendingDir(String sPendingDir) {
        this.sPendingDir = sPendingDir;
    }

    //*******************************************************************
    /**  保留処理ログ出力先ディレクトリの取得
     *
     *  @return 保留処理ログ出力先ディレクトリ
     */
    public String getPendingDir() {
        return sPendingDir;
    }

    //*******************************************************************
    /** Mサーバへトランザクションの送信
     *
     *  <p>本メソッドはフレームワークを利用する場合は使用しない。
     *  <p>リクエストは以下のキーで構成
     *  <pre>command,命令
     *{属性1},{属性2},命令
     *       ：
     *{属性n},{属性n},命令</pre>
     *  <p>レスポンスは以下のキーで構成
     *  <pre>{属性1},{属性2}
     *      ：
     *{属性n},{属性n}</pre>
     *
     *  @param command コマンド名
     *  @param request リクエストメッセージ(キーと値)
     *  @return レスポンス(キーと値)
     */
    public Map sendMServer(String command, Map request) {
        // リクエストマップに追加
        request.put(REQ_COMMAND, command);

        // The command is put into the caller's own map, so the map must accept put and still holds
        // the command after the call.
        return doTransaction(request);
    }

    /**
     * リクエストマップを解析しRequestMessageを返却する。
     *
     * @param request リクエストメッセージ(キーと値)
     * @return RequestMessage リクエストメッセージ
     *
     * @exception CVSException
     */
    protected RequestMessage analyzeRequestMap(Map request)
            throws CVSException {

        // Each key falls into one of three groups: configuration keys update this instance, the
        // four control keys become RequestMessage arguments, and every other key goes unchanged
        // into fields.
        Hashtable  fields = new Hashtable();
        String     command = "";
        String     secret = sSecret;
        String     key_ha1 = sKeyHA1;
        // Command and language stay empty when their keys are absent; doTransaction rejects an
        // empty command.
        String     acceptLanguage = "";
        for (Iterator iter = request.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();

            // 設定パラメータエレメントの格納
            if (key.equals(INIT_GW_HOSTS)) {
                sGWHostsRaw = (String)request.get(key);
            } else if (key.equals(INIT_HTTP_PROXY_HOST)) {
                sHttpProxyHost = (String)request.get(key);
            } else if (key.equals(INIT_TIMEOUT)) {
                try {
                    // A non-numeric value such as "abc", or a null, aborts the whole analysis with
                    // a CVSException naming the key; settings read earlier in the map's iteration
                    // order have already been applied, and nTimeout keeps its old value.
                    nTimeout = Integer.parseInt((String)request.get(key));
                } catch (Exception e) {
                    throw new CVSException(INIT_TIMEOUT, e);
                }
            } else if (key.equals(INIT_TRUSTED_HOSTS)) {
                sTrustedHostsRaw = (String)request.get(key);    //接続先が正しい事の確認用
            } else if (key.equals(INIT_USE_PENDING_LOGGING)) {
                setUsePendingLogging((String)request.get(key));
            } else if (key.equals(INIT_PENDING_DIR)) {
                sPendingDir = (String)request.get(key);

            // リクエストパラメータエレメントの格納
            } else if (key.equals(REQ_COMMAND)) {
                command = (String)request.get(key);
            } else if (key.equals(REQ_SECRET)) {
                secret = (String)request.get(key);
            } else if (key.equals(REQ_KEY_HA1)) {
                key_ha1 = (String)request.get(key);
            } else if (key.equals(REQ_ACCEPT_LANGUAGE)) {
                acceptLanguage = (String)request.get(key);
            }
            // その他の格納(フレームワークでここのみ必要)
            else {
                // Everything not recognised above, txn-version included, is passed as transaction
                // data.
                fields.put(key,request.get(key));
            }
        }
        return new RequestMessage(command, secret, key_ha1, acceptLanguage, fields);
    }

    //*******************************************************************
    /** Mサーバへトランザクションデータを送信し、その結果を応答する。
     *
     *  <p>リクエストマップは以下のキーで構成
     *  <pre>{属性1}={値1},{属性2}={値2}
     *      ：
     *{属性n}={値n},{属性n}={値n}</pre>
     *  <p>レスポンスマップは以下のキーで構成
     *  <pre>{属性1}={値1},{属性2}={値2}
     *      ：
     *{属性n}={値n},{属性n}={値n}</pre>
     *
     *  @param request リクエストメッセージ(キーと値)
     *  @return レスポンス(キーと値)
     */
    public Map doTransaction(Map request) {
        // The debug listing hides tel-no, mail-addr, secret and key-ha1 completely and skips null
        // values; the String cast requires every value to be a String.
        logger.info("== Entering doTransaction ==");
        logger.debug("request:");
        for (Iterator iter = request.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String val = (String) request.get(key);
            if(key.equals(REQ_TEL_NO) || key.equals(REQ_MAIL_ADDR)
                    || key.equals(REQ_SECRET) || key.equals(REQ_KEY_HA1)){
                logger.debug("    " + key + ": " + "****");
            }else{
                if (val != null) {
                    logger.debug("    " + key + ": " + val);
                }
            }
        }
        ComServer   com = null;
        Map         response = null;

        // リクエストメッセージの生成
        RequestMessage message = null;
        try {
            // 受け取ったmapのチェック
            message = analyzeRequestMap(request);

            // コマンドがなければエラー
            String command = message.getCommand();
            // A missing or empty command is answered with a failure-hard local error before any
            // host is contacted.
            if (command == null || command.length() == 0) {
                logger.info("== Exiting doTransaction ==");
                return ( setLocalError(new CVSException(CVSException.ERR_MISS_COMMAND),
                        message.getFields()) );
            }
        } catch (CVSException e) {
            // Analysis failed, so no fields exist yet; the original map supplies txn-version for
            // the error response.
            response = setLocalError(e, request);
            logger.warn("MStatus != success");
            for (Iterator iter = response.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = (String) response.get(key);
                logger.warn("    " + key + ": " + val);
            }
            logger.info("== Exiting doTransaction ==");
            return response;
        }

        logger.info("request:");
        for (Iterator iter = request.keySet().iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String val = (String) request.get(key);
            if (key.equals(REQ_ORDER_ID) || key.equals(REQ_CVS_TYPE)
                || key.equals(REQ_TXN_TYPE) || key.equals(REQ_AMOUNT)) {
                if (val != null) {
                    logger.info("    " + key + ": " + val);
                }
            }
        }

        // コマンドの取得
        String command = message.getCommand();
        Map fields = message.getFields();

        try {
            // gw-hosts list empty check
            if (getGWHostsVector().isEmpty()) {
                // M41
                throw new CVSException(CVSException.ERR_CONFIG_FILE, INIT_GW_HOSTS);
            }

            // With pending logging on, an unusable directory fails the transaction with M44 before
            // the server is ever contacted, so a later pending record has somewhere to go.
            if (fUsePendingLogging) { // pending ログ出力が必要?
                // ログ出力先ディレクトリの存在確認
                checkPendingDirectory();
            }

            Calendar calendar = Calendar.getInstance();
            Vector gwHostsVector = getGWHostsVector();
            // select connection start index.
            int hostsIndex = (calendar.get(Calendar.SECOND) %
                    gwHostsVector.size());

            // Mサーバへのトランザクション発行
            logger.debug("Connecting to Gateway...");
            String proxyHost = "";
            // One ComServer, with fixed trusted hosts and timeout, is reused for every host
            // attempted.
            com = new ComServer(sTrustedHostsRaw,  nTimeout);
            // A null or empty proxy setting is passed as an empty string.
            if(sHttpProxyHost != null && sHttpProxyHost.length() >0 ) {
                proxyHost = sHttpProxyHost;
            }

            // Each host is tried at most once; the loop ends by break on success or by a throw.
            for (int i = 0; i < gwHostsVector.size(); i++) {
                try {
                    String gwHost = (String)gwHostsVector.elementAt(hostsIndex);
                    logger.debug("Connecting to Gateway: No." + (i + 1)
                            + " " + gwHost);
                    com.start(gwHost, proxyHost, message);
                    //サーバアクセス成功は、breakでループを抜ける
                    break;

                } catch (CVSException e) {
                    // Only a connection failure (M11) on a host that is not the last attempt moves
                    // on. For example, with 3 hosts starting at index 2, failures try 2, then 0,
                    // then 1, and the error from index 1 is thrown.
                    if (( e.getCode() != CVSException.ERR_CONNECT_PAY_SERVER)
                            || (i == gwHostsVector.size() -1)) {
                        // M11 以外、または最後の接続先の場合はそのまま送出する
                        throw e;
                    }
                    else {
                        // M11 の場合、サーバがダウン中の可能性があるため
                        // 次のサーバへ接続先を変更して再接続する
                        if (hostsIndex == gwHostsVector.size() - 1) {
                            // Wraps from the last host back to the first.
                            hostsIndex = 0;
                        }
                        else {
                            hostsIndex++;
                        }
                    }

                }
            }
            logger.debug("SendMServer: response = " + com.getResponseMessage());

            // レスポンスメッセージの生成
            response = ResponseMessage.getResponseInfo(com.getResponseMessage());

            // A queued status still returns the server's response; the pending record is written
            // in addition to it.
            if (response.get(RES_MSTATUS).equals(RES_MSTATUS_FC) ||
                    response.get(RES_MSTATUS).equals(RES_MSTATUS_FD)) {
                // 保留となるステータスの場合は保留処理
                pending(message);
            }
            // replaseMessage changes this same map, so its return value is not needed.
            replaseMessage(response);  //response を replaseMessageで置き換え

        } catch (CVSException e) {
            if ( e.getCode() == CVSException.ERR_HEAD) {
                // コード M のエラーではレスポンスが解析されていないため、ローカルエラーとして返却する。
                response = setLocalError(e, fields);
            } else if ( e.getCode() == CVSException.ERR_PENDING) {  //M31の場合は保留処理
                // For M31 the request is written as pending and the reply becomes
                // failure-q-or-cancel. If writing the record fails, that error (M43) replaces M31
                // and the status becomes failure-hard.
                try {
                    pending(message);
                    response = setLocalError(e, fields);
                } catch (CVSException ePending) {
                    response = setLocalError(ePending, fields);
                }
            } else {
                // エラーはすべて response に変換して返却する
                response = setLocalError(e, fields);
            }
        }

        // データをログに出力する
        String status = (String)response.get(RES_MSTATUS);
        // A response without MStatus is listed at info level, like a success.
        if (status != null && !status.equals(RES_MSTATUS_SC)) {

            logger.warn("MStatus != success");
            for (Iterator iter = response.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = (String) response.get(key);
                logger.warn("    " + key + ": " + val);
            }
        } else {

            logger.info("MStatus = success");
            for (Iterator iter = response.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                String val = (String) response.get(key);
                logger.info("    " + key + ": " + val);
            }
        }

        logger.info("== Exiting doTransaction ==");
        return response;
    }

    //*******************************************************************
    /**  保留処理ログ出力先ディレクトリの存在チェック
     *
     *
     *  @exception CVSException 入出力例外
     */
    protected void checkPendingDirectory() throws CVSException {

        File pending_file = new File(sPendingDir == null ? "" : sPendingDir);
        // The directory must exist and be both readable and writable; a missing or null path or a
        // plain file gives M44.
        if (pending_file.isDirectory() && pending_file.canWrite() && pending_file.canRead() ) {
            //Do nothing.
        } else {
            // getName prints only the last path element, or nothing for an empty path.
            logger.error("!!Checking a pending directory is fail. : " + pending_file.getName());
            // M44
            throw new CVSException(CVSException.ERR_PERMIT_PENDING_DIRECTORY);
        }
    }

    //*******************************************************************
    /**  Pending時ログファイル名を生成
     *
     *
     *  @return Pending時ログファイル名
     */
    protected String createPendingFilename() {

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);

        // One file per local calendar day, pending-dir/yyyyMMdd.csv, shared by every pending
        // record of that day.
        return sPendingDir + "/" + df.format(new java.util.Date()) + ".csv";
    }

    //*******************************************************************
    /** Pendingに関するログ出力を行う。
     *
     *
     *  @param request リクエストメッセージ
     *  @exception CVSException 入出力例外
     */
    protected void pending(RequestMessage request) throws CVSException {

        logger.info("\t== Entering pending ==");
        logger.error("!!Pending had occured.");

        // The error-level notice above is logged even when file logging is off.
        if (!fUsePendingLogging) { //使用フラグの確認。
            logger.debug("USE_PENDING_LOGGING == false, skip file logging.");
            return;
        }

        // Locale.US keeps day and month names in English whatever the default locale.
        SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
        // Record layout, comma-joined on one line: timestamp, the secret masked as "****", command,
        // then key and value for each field.
        String data = df.format(new java.util.Date()) + ITEM_SEPARATOR;

        data = data + "****" + ITEM_SEPARATOR;
        data = data + request.getCommand();
        Map fields = request.getFields();

        for (Iterator iter = fields.keySet().iterator(); iter.hasNext();) {
            data += ITEM_SEPARATOR;
            String key = (String)iter.next();
            String val = (String)fields.get(key);
            data += key + ITEM_SEPARATOR;
            // The key match ignores case. tel-no is replaced entirely, and mail-addr keeps only
            // its domain: "user@host" becomes "****@host". An address with no '@', or starting
            // with '@', is written unchanged.
            if(key.toLowerCase().equals(REQ_TEL_NO)) {
                val = "***-****-****";
            } else if(key.toLowerCase().equals(REQ_MAIL_ADDR)) {
                int idx = val.indexOf('@');
                if(idx > 0) {
                    val = "****" + val.substring(idx);
                }
            }
            data += val;
        }

        FileOutputStream output = null;
        BufferedWriter writer = null;

        try {
            // Opened in append mode, so each pending transaction adds one line to the day's file.
            output = new FileOutputStream(createPendingFilename(), true);

            writer = new BufferedWriter(new OutputStreamWriter(output));
            writer.write(data);
            writer.newLine();
            // Closing the writer flushes the buffered line; any failure while opening or writing
            // becomes M43.
            writer.close();

        } catch (Exception e) {
            // M43
            throw new CVSException(CVSException.ERR_WRITE_PENDING_FILE);

        } finally {
            try {
                // Closing the stream here also covers the case where the writer was never built or
                // the write threw.
                if (output != null) output.close();
            } catch (Exception e) {
                //無視
            }
            logger.info("\t== Exiting pending ==");
        }
    }

    //*******************************************************************
    /**  err-codeからエラーメッセージの置き換えを行う(ResponseMessageと同じ処理)
     *
     *
     *  @param response レスポンスメッセージ
     */
    protected Map replaseMessage(Map response) {

        //err-codeからエラーメッセージの置き換えを行う
        String err_code = (String)response.get(RES_ERR_CODE);
        // Both lookups run only for a non-empty err-code. A null or UNDEFINED result keeps the
        // server's own MErrMsg or action-code; otherwise, for a code C with text T, MErrMsg
        // becomes "C: T".
        if (err_code != null) {
            if (err_code.length() > 0) {
                //Start: エラーメッセージ置き換え
                String msg = MessageResource.getInstance().find(err_code);
                if (msg != null && !msg.equals(MessageResource.UNDEFINED) ) {
                    response.put(RES_MERRMSG, err_code + ": " + msg);
                    logger.debug("\treplaceMessage: msg = " + msg);
                }
                //End:

                //Start: アクションコードの置き換え
                String action_code = ActionResource.getInstance().find(err_code);
                if (action_code != null && !action_code.equals(ActionResource.UNDEFINED) ) {
                    response.put(RES_ACTION_CODE, action_code);
                    logger.debug("\treplaceMessage: assign action-code: " + action_code);
                }
                //End:
            }
        }
        return response;
    }

    /**
     * エラーレスポンスの作成
     *
     * 本メソッドでは、以下のレスポンス項目を設定します。
     *    MStatus=failure-hard(M31の場合は failure-q-or-cancel)
     *    MErrLoc=cvmdklib
     *    err-code=XXX
     *    MErrMsg=ローカルエラー。
     *    action-code=xx
     *
     * @param e CVSException
     *
     * @return レスポンス(キーと値)
     */
    protected Map setLocalError(CVSException e, Map request) {
        logger.debug("== Entering setLocalError ==");
        Hashtable response = new Hashtable();
        // txn-version is copied from the request side so the caller sees the version it sent.
        // A request without one gets none back: Hashtable takes no null.
        if (request.get(RES_TXN_VERSION) != null) {
            response.put(RES_TXN_VERSION, request.get(RES_TXN_VERSION));
        }

        // M31の場合のみ保留としてMStatusに failure-q-or-cancel を設定
        if (e.getCode() == CVSException.ERR_PENDING) {
            response.put(RES_MSTATUS, RES_MSTATUS_FC);        //failure-q-or-cancel
        } else {
            response.put(RES_MSTATUS, RES_MSTATUS_FH);        //failure-hard
        }
        response.put(RES_MERRLOC, RES_MERRLOC_AT_MDK);    //cvmdklib
        String err_code = e.getCode();
        response.put(RES_ERR_CODE, err_code);
        // Unlike replaseMessage, MErrMsg here is the looked-up text itself, without the code
        // prefix.
        response.put(RES_MERRMSG, MessageResource.getInstance().find(err_code ,
                e.getMessage() ) );
        response.put(RES_ACTION_CODE,
                ActionResource.getInstance().find(err_code) );

        Enumeration keys = response.keys();
        logger.debug("Set setLocalError() response:");
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            String val = (String)response.get(key);
            logger.debug("    " + key + ": " + val);
        }
        logger.debug("== Exiting setLocalError ==");

        return response;
    }


    //*******************************************************************
    /** Mサーバ gw-hostsの取得
     *
     *  <p>本メソッドが返すVectorの要素は、"gw-hosts"パラメータで指定された
     *  URLの文字列です。
     *
     *  @return Vector of String
     */
    public Vector getGWHostsVector() {
        // Null or empty yields an empty Vector, which doTransaction reports as M41. Otherwise the
        // value is split on commas and each entry trimmed, so "a, b" gives [a, b]; a fresh Vector
        // is built on each call.
        if (sGWHostsRaw == null || sGWHostsRaw.length() == 0) {
            return new Vector();
        } else {
            String[] hosts = sGWHostsRaw.split(",");
            Vector retVal = new Vector();
            for (int i = 0; i < hosts.length; i++) {
                retVal.add(hosts[i].trim());
                logger.debug("getGWHostsVector() i = " + i + ", host = " + hosts[i]);
            }
            return retVal;
        }
    }

    //*******************************************************************
    /** ロギングフラグの設定
     *
     *  @param flag ロギングフラグ(true/false)
     */
    public void setUsePendingLogging(String flag) {

        // Null or empty leaves the flag unchanged. A case-insensitive "false" turns logging off,
        // and any other text turns it on.
        if(flag != null && flag.length() > 0) {
            if(flag.toUpperCase().equals("FALSE")) {
                fUsePendingLogging = false;
            }else{
                fUsePendingLogging = true;
            }
        }
    }

    //*******************************************************************
    /** KeyHA1の設定
     *
     * @param key_ha1 KeyHA1値
     */
    public void setKeyHA1(String key_ha1) {
        sKeyHA1 = key_ha1;
    }

    //*******************************************************************
    /** Secretの設定
     *
     * @param secret Secret値
     */
    public void setSecret(String secret) {
        sSecret = secret;
    }

    //*******************************************************************
    /** ハッシュの生成
     *
     * @param key_ha1 KeyHA1値
     * @param txn_type 取引種別
     * @param time_stamp タイムスタンプ
     */
    public static String genHash(String key_ha1, String txn_type,
            String time_stamp) {
        // Delegates unchanged to Crypto.genHash.
        return Crypto.genHash(key_ha1, txn_type, time_stamp);
    }
}
//*******************************************************************
