package Jp.DradaTro.CVS.GWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sending through Debian's tinyproxy, started in the foreground on a free loopback port. */
public class ProxyTest {
    static StandIn http;
    static StandIn https;
    static Process tinyproxy;
    /**
     * The host:port string given to the library as its proxy setting, set once start() knows the
     * port.
     */
    static String proxy;

    @BeforeClass
    public static void start() throws Exception {
        http = new StandIn(false);
        https = new StandIn(true);
        // freePort closes its socket before returning, so the port is only very likely still free
        // when tinyproxy binds it.
        int port = StandIn.freePort();
        File conf = new File("target/tinyproxy.conf");
        FileWriter writer = new FileWriter(conf);
        // A minimal config: the chosen port, listening on loopback only, and a 30-second timeout.
        writer.write("Port " + port + "\nListen 127.0.0.1\nTimeout 30\n");
        writer.close();
        // -d keeps tinyproxy in the foreground, so destroy() in stop() ends it; its merged output
        // goes to a log under target.
        tinyproxy = new ProcessBuilder(new String[] {"tinyproxy", "-d", "-c", conf.getPath()})
                .redirectErrorStream(true).redirectOutput(new File("target/tinyproxy.log")).start();
        proxy = "127.0.0.1:" + port;
        // Up to 101 connection attempts 100 ms apart, about 10 seconds in all; when attempt i ==
        // 100 fails, its exception is rethrown and the class's tests do not run.
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stop() {
        tinyproxy.destroy();
        http.stop();
        https.stop();
    }

    Map send(String gwHost, String proxyHost) {
        Map request = TransactionFactory.createRequest();
        request.put(Transaction.INIT_GW_HOSTS, gwHost);
        request.put(Transaction.INIT_HTTP_PROXY_HOST, proxyHost);
        request.put(Transaction.INIT_TRUSTED_HOSTS, "localhost");
        request.put(Transaction.INIT_PENDING_DIR, "target");
        request.put(Transaction.REQ_ORDER_ID, "A002");
        return TransactionFactory.createInstance().sendMServer(Transaction.CMD_ENTRY, request);
    }

    @Test
    public void sendsHttpThroughTheProxy() throws Exception {
        Map response = send(http.url, proxy);
        assertEquals(Transaction.RES_MSTATUS_SC, response.get(Transaction.RES_MSTATUS));
        String seen = http.out.readLine();
        assertTrue(seen, seen.startsWith("POST /cvsgw/entry/testsecret 200"));
    }

    @Test
    public void sendsHttpsThroughATunnel() {
        assertEquals(Transaction.RES_MSTATUS_SC, send(https.url, proxy).get(Transaction.RES_MSTATUS));
    }

    /**
     * Holds the first line of the latest CONNECT seen by http11Proxy's thread; volatile so the
     * test thread reads the value written there.
     */
    static volatile String connectLine;

    /** A proxy that answers CONNECT in HTTP/1.1, as most proxies do, and tunnels to the port. */
    static ServerSocket http11Proxy(final int port) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket client = server.accept();
                        InputStream in = client.getInputStream();
                        StringBuffer head = new StringBuffer();
                        // Reads one byte at a time up to the blank line that ends the CONNECT
                        // head, so no tunnelled bytes are consumed with it.
                        while (!head.toString().endsWith("\r\n\r\n")) {
                            head.append((char) in.read());
                        }
                        connectLine = head.substring(0, head.indexOf("\r\n"));
                        Socket target = new Socket("localhost", port);
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                        // One thread per direction copies the traffic, and the loop goes back to
                        // accept the next client at once.
                        pump(client, target);
                        pump(target, client);
                    }
                } catch (Exception e) {
                    // the test has closed the proxy
                }
            }
        }.start();
        return server;
    }

    /**
     * Copies until end of stream or an error, then closes both sockets, which also ends the
     * opposite pump's copy.
     */
    static void pump(final Socket from, final Socket to) {
        new Thread() {
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                } catch (Exception e) {
                    // the other side has closed
                }
                try {
                    from.close();
                    to.close();
                } catch (Exception e) {
                }
            }
        }.start();
    }

    @Test
    public void sendsHttpsThroughAProxyAnsweringHttp11() throws Exception {
        ServerSocket http11 = http11Proxy(Integer.parseInt(https.url.replaceAll("\\D", "")));
        try {
            String via = "127.0.0.1:" + http11.getLocalPort();
            assertEquals(Transaction.RES_MSTATUS_SC, send(https.url, via).get(Transaction.RES_MSTATUS));
            // a URL without a port is sent to the protocol's own port
            assertEquals(Transaction.RES_MSTATUS_SC, send("https://localhost/", via).get(Transaction.RES_MSTATUS));
            // For a portless https URL the library's CONNECT names port 443 and says HTTP/1.0, yet
            // it accepts the HTTP/1.1 answer.
            assertEquals("CONNECT localhost:443 HTTP/1.0", connectLine);
        } finally {
            http11.close();
        }
    }

    @Test
    public void unreachableProxyGivesM12() throws Exception {
        // A port just freed, with nothing listening, plays the part of a dead proxy.
        Map response = send(http.url, "127.0.0.1:" + StandIn.freePort());
        assertEquals(Transaction.RES_MSTATUS_FH, response.get(Transaction.RES_MSTATUS));
        assertEquals("M12", response.get(Transaction.RES_ERR_CODE));
    }
}
