/*
 * Sends one RequestMessage to the payment server over HTTP or HTTPS, either directly or through a
 * proxy, and stores the HTTP status and the response body for getResponseCode and
 * getResponseMessage. start checks the scheme and splits host and port. It then calls
 * useHttpConnect or useHttpsConnect, which open the socket, write with sendData, read with
 * receiveData and close the streams. checkHttpStatusCode then turns any status other than 200 into
 * an error. For HTTPS, the server certificate chain must validate against the bundled trust store
 * and carry a CN listed in the trusted hosts.
 */
package Jp.DradaTro.CVS.GWLib;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.apache.log4j.Logger;

/**
 * PaymentServerとの通信を行うクラス。(ProxyServer経由も可)
 */
class ComServer {

	/** ===== Common Constant ===== */
	public final static String CERT_FILE = "/jssecacerts";
	private final String VERSION = "1.0";

	/** ===== HTTP通信関連 ===== **/
	protected final String	CONTENT_LENGTH	="Content-Length";
	protected final int		CL_TAG_LEN		= CONTENT_LENGTH.length();

	/*
	 * Key Store 用 Password
	 */
	private final String KEYSTORE_PASSWD = "CVSCVS";
	
	/**
	 * Read timeout in seconds, multiplied by 1000 for setSoTimeout, so 30 gives 30000 ms. A value
	 * of 0 means reads wait indefinitely.
	 */
	private int timeout = 0;

	/**
	 * HTTP status taken from the response status line by receiveData. It stays -1 until a status
	 * line has been parsed.
	 */
	private int code = -1;
	/**
	 * Response body text, assigned only after the whole body has been read successfully.
	 */
	private String message = null;
	private Logger logger = null;
	/**
	 * Comma-separated host names accepted as the certificate CN; spaces around each entry are
	 * ignored.
	 */
	protected String sTrustedHosts = null;
	
	/**
	 * Set by checkProtocol, then read by parseUrl to choose the default port and by start to
	 * choose the connection path, so checkProtocol must run before either.
	 */
	private boolean https = false;
	private Socket socket = null;
	private Socket tunnel = null;
	
	DataOutputStream dos = null;
	BufferedReader br = null;
	DataOutputStream t_dos = null;
	BufferedReader t_br = null;
		
	/**
	 * The leading slash makes this an absolute class-path lookup. If the resource is absent it
	 * returns null, and the keystore load in useHttpsConnect then fails with
	 * ERR_CONNECT_PAY_SERVER.
	 */
	public URL getCertFileURL(){
		return this.getClass().getResource(CERT_FILE);
	}
	
	public ComServer(String trustedHosts, int timeout){
		logger = CVSLogger.getLogger();
		sTrustedHosts = trustedHosts;
		this.timeout = timeout;
	}

	public String getResponseMessage(){
		return this.message;
	}
	
	/**
	 * @return int
	 */
	public int getResponseCode(){
		return this.code;
	}
	
	
	/**
	 * sendMServerを起動する。
	 *
	 * @param url
	 * @param proxy
	 * @param message
	 * @throws CVSException
	 */
	
	public void start(String url, String proxy, RequestMessage message) throws CVSException {
		logger.info("=== SENDMSERVER to host="+url+", proxy="+proxy+" ===");
		try {
			if( !url.endsWith("/") ){
				url = url + "/";
			}
			checkProtocol(url);
				
			Hashtable props = parseUrl(url);
			if (https) {
				useHttpsConnect((String) props.get("host"), Integer.parseInt((String)props.get("port")),proxy,message);
			} else {
				useHttpConnect((String) props.get("host"), Integer.parseInt((String) props.get("port")),proxy,message);
			}
			
			// Reached only after a response has been read; any status other than 200 becomes a
			// CVSException here.
			checkHttpStatusCode();
		} catch ( CVSException e ) {
			// Only for the entry command are timeout and invalid-response failures replaced by
			// ERR_PENDING. All other codes are logged where listed and rethrown unchanged.
			boolean is_entry = false;
			if (message.getCommand().equals(Transaction.CMD_ENTRY))
				is_entry = true;
			
			if (e.getCode().equals(CVSException.ERR_CONNECT_TIMEOUT)) {
				logger.error("!!Connected timeout.", e);
				if (is_entry) {
					throw new CVSException(CVSException.ERR_PENDING);
				}
			} else if (e.getCode().equals(CVSException.ERR_CONNECT_PAY_SERVER)) {
				logger.error("!!Could not connect payment server: " + url + ".", e);
			} else if (e.getCode().equals(CVSException.ERR_CONNECT_PROXY_SERVER)) {
				logger.error("!!Could not connect proxy server: " + proxy + ".", e);
			} else if (e.getCode().equals(CVSException.ERR_WRITE_SOCKET)) {
				logger.error("!!error writing  to socket.", e);
			} else if (e.getCode().equals(CVSException.ERR_CALCULATE_HMAC)) {
				logger.error("!!fail to calculate HMAC.", e);
			} else if (e.getCode().equals(CVSException.ERR_INVARID_HTTP_RESPONSE)) {
				if (is_entry) {
					throw new CVSException(CVSException.ERR_PENDING);
				}
			}
			throw e;
		} catch ( Exception e ) {
			logger.error("!!Could not connect payment server: "+url+".");
			throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
		}
	}
	
	private void checkProtocol( String url ) throws CVSException {
		https = url.startsWith("https://");
		if (https == false && !url.startsWith("http://")) {
			throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
		}
	}
	
	/**
	 * Https連携時にSSLハンドシェイクを行う。
	 * その際にサーバ証明書の正当性も一緒にチェックする。
	 *
	 * @throws CVSException
	 */
	private void checkCertificate() throws CVSException{
		// Forcing the handshake before any data is sent means trust failures are reported as
		// ERR_CONNECT_PAY_SERVER here, not as a write error in sendData.
		try{
			((SSLSocket) socket).startHandshake();
			
			Certificate[] c = ((SSLSocket) socket).getSession().getPeerCertificates();
			
			boolean isCorrectHost = false;
			
			String checkedName = "";
			
			// Every certificate in the chain is tried, and the first one whose CN is in the
			// trusted list accepts the connection. For example, the subject CN=host1, O=org yields
			// host1, and a CN at the end of the subject is taken up to the end of the string.
			for (int i=0; i<c.length; i++) {
				String subject = ((X509Certificate) c[i]).getSubjectDN().toString();
				
				//CN=hogehogeの部分を取得
				int startIndex = subject.indexOf("CN=");
			
				if(startIndex != -1){
					String serverName = null;
					int endIndex = subject.indexOf(",", startIndex + 3);
					if (endIndex != -1) {
						serverName = subject.substring(startIndex + 3 , endIndex);
					} else {
						serverName = subject.substring(startIndex + 3);
					}
					logger.debug("SSL Trust Server = " + serverName);
					isCorrectHost = isTrustHost(serverName);
					if ( isCorrectHost ) {
						break;
					} else {
						// Rejected names are collected only for the mismatch log line.
						checkedName += serverName + " ";
					}
				}
			}
			if (isCorrectHost == false) {
				logger.error("!!mismatch host name: " + checkedName);
				// This Exception is caught just below and, like any handshake failure, mapped to
				// ERR_CONNECT_PAY_SERVER.
				throw new Exception();
			}
		}catch(Exception e){
			throw new CVSException( CVSException.ERR_CONNECT_PAY_SERVER );
		}
	}
	
	
	/**
	 * PROXYサーバにCONNECTコマンドを送信しトンネルを生成する。
	 *
	 * @param host
	 * @param port
	 * @throws CVSException
	 */
	private void doTunnelHandshake( String host, int port) throws CVSException {

		try {
			// HTTP／１．０コネクションの生成呼び出し
			t_dos = new DataOutputStream(tunnel.getOutputStream());
			// The CONNECT request asks the proxy to open a raw TCP tunnel to host:port, and the
			// SSL socket is later layered over that tunnel.
			String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n";
			t_dos.writeBytes(msg);
			t_dos.flush();
		
			// ISO-8859-1 decoding maps each byte to exactly one char.
			t_br = new BufferedReader(new InputStreamReader(tunnel.getInputStream(), "8859_1"));
		
			// 最初の改行までをフェッチします
			String reply = t_br.readLine();
		
			// 残りのヘッダを読み込みます。
			String headers = null;
			// Headers after the status line are read and discarded up to the blank line, so the
			// TLS handshake that follows starts on fresh data.
			while ((reply != null) && ((headers = t_br.readLine()) != null)) {
				if (headers.length() == 0) {
					break;
				}
			}
		
			// Only a 200 reply from the proxy, in HTTP/1.0 or HTTP/1.1 form, counts as success.
			// For example, HTTP/1.1 403 fails with ERR_CONNECT_PAY_SERVER.
			if (reply != null && (reply.startsWith("HTTP/1.0 200") || reply.startsWith("HTTP/1.1 200"))) {
				return;
			} else {
				throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
			}
		} catch ( CVSException e){
			throw e;
		} catch (IOException ioe) {
			// A null t_br means the IOException happened before the reply reader existed, for
			// example while writing the CONNECT line, so it is reported as a write error.
			if (t_br == null) {
				throw new CVSException(CVSException.ERR_WRITE_SOCKET);
			} else {
				throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
			}
		} catch (Exception e) {
			throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
		}
	}
	
	/**
	 * サーバ証明書のホスト名正当性チェック。
	 *
	 * @param host
	 * @return
	 */
	private boolean isTrustHost( String host ){
		boolean ret = false;
		
		//とりあえず文字列の比較。
		if( host == null )
			return false;

		//とりあえず、区切りは ,（カンマ）固定
		StringTokenizer token = new StringTokenizer( sTrustedHosts , "," );
		// Each trimmed entry is compared exactly and case-sensitively. For example, the list "a.b,
		// c.d" accepts c.d but not C.D.
		while( token.hasMoreElements() ){
			if( host.equals( ((String)token.nextElement()).trim() ) ){
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Payment Serverからのレスポンスデータを受け取る。
	 *
	 * @throws CVSException
	 */
	private void receiveData() throws CVSException{
		logger.info("== Reading payment server response ==");		
		String header = "";
		StringBuffer body = new StringBuffer("");
		try{
			// The reader is stored in a field so that the finally block of the calling connect
			// method can close it.
			br = new BufferedReader(new InputStreamReader(socket.getInputStream(), "8859_1"));
			String buffer = null;
			// End of stream before any status line is reported as a timeout.
			if ((buffer = br.readLine()) == null) {
				throw new CVSException(CVSException.ERR_CONNECT_TIMEOUT);
			} else {
				int index = buffer.indexOf(" ");
				if (index == -1){
					throw new CVSException(CVSException.ERR_INVARID_HTTP_RESPONSE);
				}
				// The three chars after the first space are the status: in HTTP/1.1 200 OK the
				// space is at index 8, which gives 200. A short or non-numeric line throws and
				// ends up as ERR_INVARID_HTTP_RESPONSE.
				code = Integer.parseInt(buffer.substring(index+1, index+4));
			
				header = header + buffer;
				header = header + "\r\n" ;
			}

			int len = -1;
			boolean isTransferChunked = false;
			
			String headers = null;
			// The loop stops at the blank line that ends the headers; the header text is gathered
			// only for the debug log.
			while ((headers = br.readLine()) != null && headers.length() != 0) {
				// Matches only the whole line Transfer-Encoding: chunked, ignoring case.
				if (headers.compareToIgnoreCase("Transfer-Encoding: chunked") == 0) {
					isTransferChunked = true;
				}
				if (headers.toLowerCase().startsWith(CONTENT_LENGTH.toLowerCase())) {
					int index = headers.indexOf(":");
					if(index == -1){
						throw new CVSException(CVSException.ERR_INVARID_HTTP_RESPONSE);
					}
					// The value starts two chars after the colon, so Content-Length: 120 gives
					// 120.
					len = Integer.parseInt(headers.substring(index+2),10);
				}
				header = header + headers;
				header = header + "\r\n";
			}
			header = header + "\r\n";
				
			// ここからボディ
			if (isTransferChunked) {
				// Each chunk is a hex size line, that many chars of data, then a line break
				// consumed by the readLine below. For example, a size line of 1a reads 26 chars.
				while((buffer = br.readLine()) != null){
					int cur = 0;
					int readSize = 0;
					char out[];
					int mcur = 0;
				
					readSize = Integer.parseInt(buffer, 16);
				
					// A zero-size chunk ends the body, and the line after it is read and
					// discarded.
					if(readSize == 0){
						buffer = br.readLine();
						break;
					}
						
					cur = 0;
					mcur = 0;
					// The buffer is capped at 4096 chars, so larger chunks are read in several
					// passes until mcur reaches readSize.
					out = new char[Math.min(readSize, 4096)];
					while( (cur = readSize - mcur) > 0 ){
						if((cur = br.read(out, 0, Math.min(cur, out.length))) == -1) { break; }
						mcur += cur;
						body.append(out, 0, cur);
					}
					// A stream that ends mid-chunk leaves mcur short, and the call fails with
					// ERR_INVARID_HTTP_RESPONSE.
					if(readSize != mcur){
						throw new Exception();
					}

					buffer = br.readLine();
				}
			} else {
				boolean isContentLengthEnable = false;
				if (len > -1) isContentLengthEnable = true;
				
				if(isContentLengthEnable){//ContentLengthパターン
					// With ISO-8859-1 one char equals one byte, so counting chars matches the byte
					// count given by Content-Length.
					char out[] = new char[Math.min(len, 4096)];
					int cur = 0;
					int mcur = 0;
					while( mcur < len ){
						cur = br.read(out, 0, Math.min(len - mcur, out.length));
						if(cur == -1){break;}
						mcur += cur;
						body.append(out, 0, cur);
					}
					
					// A short body, for example 80 of 120 chars before end of stream, becomes
					// ERR_INVARID_HTTP_RESPONSE.
					if(len != mcur){
						throw new Exception("Content-Length is a not equal readed size.");
					}
				}else{//接続切断パターン
					// Without chunking or Content-Length, the body runs until the server closes
					// the stream. A read timeout here fails the whole call with
					// ERR_CONNECT_TIMEOUT.
					char out[] = new char[4096];
					int cur = 0;
					cur = br.read(out, 0, out.length);
					while( cur > 0 ){
						body.append(out, 0, cur);
					
						cur = br.read(out, 0, out.length);
						if(cur == 0){
							System.err.println("cur == 0!!!");
						}
					}
						
				}
			}
			int getlen = header.length() + body.length();
			logger.debug("recieve data("+getlen+"):\n" + header + body.toString());
			this.message = body.toString();

		} catch ( CVSException e ) {
			throw e;
		} catch( InterruptedIOException e ){
			throw new CVSException( CVSException.ERR_CONNECT_TIMEOUT );
		} catch ( IOException e ){
			throw new CVSException( CVSException.ERR_CONNECT_TIMEOUT );
		} catch ( Exception e ){
			throw new CVSException( CVSException.ERR_INVARID_HTTP_RESPONSE );
		}		
	}

	/**
	 * リクエストを送信する。proxyが空でなければproxy向けの形式で送る。
	 *
	 * @param proxy
	 * @param message
	 * @throws CVSException
	 */
	private void sendData(String proxy, RequestMessage message) throws CVSException{
		boolean isCommunication = false;
		try {
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			
			logger.debug("Send request.");
			if (proxy.length() == 0) {
				dos.writeBytes(message.getMessage());
			} else {
				dos.writeBytes(message.getMessageForProxy(proxy));
			}
			dos.flush();
			isCommunication = true;
		logger.debug("Send data\n"+message.getMessageForLogging());
		} catch ( CVSException e ){
			throw e;
		} catch (Exception e) {
			// A failure after the flush succeeded is reported as ERR_CONNECT_TIMEOUT, and a
			// failure during the write as ERR_WRITE_SOCKET.
			if (isCommunication == true) {
				throw new CVSException(CVSException.ERR_CONNECT_TIMEOUT);
			} else {
				throw new CVSException(CVSException.ERR_WRITE_SOCKET);
			}
		}
	}
	
	/**
	 * httpでの接続処理を行う。
	 *
	 * @param host
	 * @param port
	 * @param proxy
	 * @param message
	 * @throws CVSException
	 */
	private void useHttpConnect( String host, int port, String proxy, RequestMessage message ) throws CVSException{
		try{
			// ----- proxy経由の設定か否か
			if (proxy == null || proxy.length() == 0) {
				socket = new Socket(host, port);
				socket.setSoTimeout(timeout * 1000);
				sendData("", message);
			} else {
				logger.debug("Use Proxy = " + proxy);
				URL purl = new URL("http://" + proxy);
				socket = new Socket(purl.getHost(), purl.getPort());
				socket.setSoTimeout(timeout * 1000);
				// For plain HTTP, the request is sent to the proxy with the absolute server
				// prefix.
				sendData("http://" + host + ":" + port, message);
			}
			receiveData();
		}catch( CVSException e ){
			throw e;
		}catch( Exception e ) {
			// Other failures, such as an unknown host or a refused connection, are blamed on the
			// server or on the proxy, whichever this call connected to.
			if (proxy == null || proxy.length() == 0) {
				throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
			} else {
				throw new CVSException(CVSException.ERR_CONNECT_PROXY_SERVER);
			}
		} finally {
			// Closing in finally releases the socket whatever the outcome, and close errors are
			// swallowed so they cannot replace the original exception.
			try {
				if (dos != null) dos.close();
				if (br != null) br.close();
				if (socket != null) socket.close();
			} catch (Exception ioe) {
				//無視
			}
		}
	}

	/**
	 * https通信を行う。
	 *
	 * @param host
	 * @param port
	 * @param proxy
	 * @param message
	 * @throws CVSException
	 */
	private void useHttpsConnect( String host, int port, String proxy, RequestMessage message ) throws CVSException{
		// ----- 信用可能証明書の設定
		// プロバイダの登録(JSSEプロバイダのインストール)
		Security.addProvider(new Provider());

		// Trust decisions use only the certificates in the keystore loaded from getCertFileURL.
		try{
			SSLContext sslc = SSLContext.getInstance("SSL");

			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
			KeyStore keyStore = null;
			
			try {
				keyStore = KeyStore.getInstance("JKS");
				keyStore.load(getCertFileURL().openStream(), KEYSTORE_PASSWD.toCharArray());
			} catch (Exception e) {
				logger.error("!!fail to use a certificate file: " + getCertFileURL() + "!!");
				// This covers a missing resource as well as an unreadable keystore.
				throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
			}
			tmf.init(keyStore);

			sslc.init(null, tmf.getTrustManagers(), null);
			SSLSocketFactory sslFactory = sslc.getSocketFactory();

			// ----- proxyを経由するように設定されているか否か
			if (proxy == null || proxy.length() == 0) {
				socket = sslFactory.createSocket(host, port);
				socket.setSoTimeout(timeout * 1000);
				checkCertificate();
				sendData("", message);
			} else {
				logger.debug("Use Proxy = " + proxy);
				URL purl = new URL("http://" + proxy);
				tunnel = new Socket(purl.getHost(), purl.getPort());
				tunnel.setSoTimeout(timeout * 1000);
				doTunnelHandshake(host, port);
				// autoClose is true, so closing this SSL socket also closes the tunnel socket
				// beneath it.
				socket = sslFactory.createSocket(tunnel, host, port, true);
				socket.setSoTimeout(timeout * 1000);
				// The certificate is checked before any request data is written, both here and on
				// the direct path.
				checkCertificate();
				sendData("https://" + host + ":" + port, message);
			}
			receiveData();
		}catch( CVSException e ) {
			throw e;
		} catch (NoSuchAlgorithmException e){
			logger.error("\tcan't create SSL Context");
			throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER );
		}catch( Exception e ) {
			if (proxy == null || proxy.length() == 0) {
				throw new CVSException(CVSException.ERR_CONNECT_PAY_SERVER);
			} else {
				throw new CVSException(CVSException.ERR_CONNECT_PROXY_SERVER);
			}
		} finally {
			try {
				if (dos != null) dos.close();
				if (br != null) br.close();
				if (socket != null) socket.close();
				if (tunnel != null) tunnel.close();
			} catch (Exception ioe) {
				//無視
			}
		}
	}

	/**
	 * Only 200 passes, and six other statuses have their own codes. Any other status, including
	 * redirects and 2xx codes other than 200, becomes ERR_SERVER_STATUS_CODE, for example with the
	 * message "302".
	 */
	private void checkHttpStatusCode() throws CVSException {
		switch (this.code) {
		case 200:
			// 正常終了
			break;
		case 401:
			// 認証失敗
			throw new CVSException(CVSException.ERR_SERVER_UNAUTHORIZED);
		case 403:
			// アクセス禁止
			throw new CVSException(CVSException.ERR_SERVER_FORBIDDEN);
		case 404:
			// ファイルが見つからない
			throw new CVSException(CVSException.ERR_SERVER_NOTFOUND);
		case 500:
			// サーバ側エラー
			throw new CVSException(CVSException.ERR_SERVER_INTERNAL);
		case 501:
			// ゲートウェイ・エラー
			throw new CVSException(CVSException.ERR_SERVER_BAD_GATEWAY);
		case 503:
			// サービス利用不可
			throw new CVSException(CVSException.ERR_SERVER_SERVICE_UNAVAILABLE);
		default:
			throw new CVSException(CVSException.ERR_SERVER_STATUS_CODE, String.valueOf(code));
		}
	}

	/*
	 * ホスト名とポート番号に分解
	 */
	private Hashtable parseUrl(String url) throws Exception {
		Hashtable prop = new Hashtable();

		int schemeIndex = url.indexOf("://");
		prop.put("protocol", url.substring(0, schemeIndex));

		int portIndex = url.indexOf(":", schemeIndex + 3);
		int pathIndex = url.indexOf("/", schemeIndex + 3);
		if (portIndex == -1 || portIndex > pathIndex) {
			// ポート番号の指定が無い場合はプロトコルの既定のポート
			prop.put("host", url.substring(schemeIndex + 3, pathIndex));
			prop.put("port", https ? "443" : "80");
			return prop;
		}
		prop.put("host", url.substring(schemeIndex + 3, portIndex));

		prop.put("port", url.substring(portIndex + 1, pathIndex));

		return prop;
	}
}
