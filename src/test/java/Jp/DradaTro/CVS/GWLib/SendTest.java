package Jp.DradaTro.CVS.GWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Sending transactions to the stand-in gateway, as a merchant's program does. */
public class SendTest {
    static StandIn http;
    static StandIn https;

    /**
     * A new folder for each test, so pendingLines and the empty-folder check see only that test's
     * files.
     */
    @Rule
    public TemporaryFolder pendingDir = new TemporaryFolder();

    @BeforeClass
    public static void startStandIns() throws Exception {
        http = new StandIn(false);
        https = new StandIn(true);
    }

    @AfterClass
    public static void stopStandIns() {
        http.stop();
        https.stop();
    }

    /**
     * Settings and fields shared by every test; callers add or override keys before sending.
     */
    Map request(String gwHosts) {
        Map request = TransactionFactory.createRequest();
        request.put(Transaction.INIT_GW_HOSTS, gwHosts);
        request.put(Transaction.INIT_PENDING_DIR, pendingDir.getRoot().getPath());
        request.put(Transaction.REQ_ORDER_ID, "A001");
        request.put(Transaction.REQ_AMOUNT, "1000");
        return request;
    }

    Map send(Map request) {
        return TransactionFactory.createInstance().sendMServer(Transaction.CMD_ENTRY, request);
    }

    static void assertSuccess(Map response) {
        assertEquals(Transaction.RES_MSTATUS_SC, response.get(Transaction.RES_MSTATUS));
        assertEquals("A001", response.get(Transaction.RES_ORDER_ID));
        assertEquals("1.0", response.get(Transaction.RES_TXN_VERSION));
        assertNotNull(response.get(Transaction.RES_RECEIPT_NO));
    }

    @Test
    public void sendsOverHttp() {
        assertSuccess(send(request(http.url)));
    }

    @Test
    public void sendsOverHttpsOnlyToATrustedHost() {
        Map request = request(https.url);
        request.put(Transaction.INIT_TRUSTED_HOSTS, "gw.example.jp, localhost");
        assertSuccess(send(request));

        request = request(https.url);
        request.put(Transaction.INIT_TRUSTED_HOSTS, "gw.example.jp");
        // Once localhost is left out of the trusted hosts, the TLS connection is refused and the
        // error code is M11.
        assertEquals("M11", send(request).get(Transaction.RES_ERR_CODE));
    }

    @Test
    public void wrongKeyIsRefusedWithM14() {
        Map request = request(http.url);
        request.put(Transaction.REQ_KEY_HA1, "0b0b0b0b");
        Map response = send(request);
        assertEquals(Transaction.RES_MSTATUS_FH, response.get(Transaction.RES_MSTATUS));
        assertEquals("M14", response.get(Transaction.RES_ERR_CODE));
        assertEquals(MessageResource.getInstance().find("M14"), response.get(Transaction.RES_MERRMSG));
        assertEquals("02", response.get(Transaction.RES_ACTION_CODE));
    }

    @Test
    public void failsOverToTheNextHost() throws Exception {
        // A closed port, so connecting to it fails and the library has to move on to the other
        // host.
        String down = "http://localhost:" + StandIn.freePort() + "/";
        // The first host tried depends on the current second: one of the two orders starts down.
        assertSuccess(send(request(down + ", " + http.url)));
        assertSuccess(send(request(http.url + ", " + down)));
    }

    @Test
    public void gatewayErrorCodeTakesTheBundlesTexts() {
        Map request = request(http.url);
        request.put(Transaction.REQ_DUMMY_TYPE, Transaction.RES_MSTATUS_FH);
        request.put(Transaction.REQ_ERR_CODE, "M17");
        Map response = send(request);
        assertEquals(Transaction.RES_MSTATUS_FH, response.get(Transaction.RES_MSTATUS));
        // The returned message is the code, a colon and a space, then the bundle's text for that
        // code.
        assertEquals("M17: " + MessageResource.getInstance().find("M17"), response.get(Transaction.RES_MERRMSG));
        assertEquals("02", response.get(Transaction.RES_ACTION_CODE));
    }

    List pendingLines() throws Exception {
        // The log file is named by today's date in yyyyMMdd form plus .csv.
        String name = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + ".csv";
        return Files.readAllLines(new File(pendingDir.getRoot(), name).toPath());
    }

    /** A server that writes the answer to the first connection, then holds it open, silent. */
    static ServerSocket answering(final String answer) throws Exception {
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
                    try {
                        // The second accept only blocks, keeping the first socket open and silent
                        // until the test closes the server.
                        server.accept();
                    } finally {
                        socket.close();
                    }
                } catch (Exception e) {
                    // the test has closed the server
                }
            }
        }.start();
        return server;
    }

    @Test(timeout = 60000)
    public void queuedAndTimedOutEntriesAreRecordedAsPending() throws Exception {
        Map request = request(http.url);
        request.put(Transaction.REQ_DUMMY_TYPE, Transaction.RES_MSTATUS_FC);
        request.put(Transaction.REQ_TEL_NO, "03-1234-5678");
        request.put(Transaction.REQ_MAIL_ADDR, "taro@example.jp");
        assertEquals(Transaction.RES_MSTATUS_FC, send(request).get(Transaction.RES_MSTATUS));
        String line = (String) pendingLines().get(0);
        // The line masks a field before the command, leaves the secret out, masks the phone digits
        // and masks the mail address's local part.
        assertTrue(line, line.indexOf(",****,entry,") > 0);
        assertTrue(line, line.indexOf("testsecret") < 0);
        assertTrue(line, line.indexOf("order-id,A001") > 0);
        assertTrue(line, line.indexOf("tel-no,***-****-****") > 0);
        assertTrue(line, line.indexOf("mail-addr,****@example.jp") > 0);

        // Bound but never accepted: a connection can complete in the backlog, yet no answer ever
        // comes, so the 1-second timeout gives M31 and a second pending line.
        ServerSocket silent = new ServerSocket(0);
        try {
            request = request("http://localhost:" + silent.getLocalPort() + "/");
            request.put(Transaction.INIT_TIMEOUT, "1");
            Map response = send(request);
            assertEquals(Transaction.RES_MSTATUS_FC, response.get(Transaction.RES_MSTATUS));
            assertEquals("M31", response.get(Transaction.RES_ERR_CODE));
            assertEquals(2, pendingLines().size());
        } finally {
            silent.close();
        }

        // The chunk size 40 is hex, so 64 bytes are announced but only the 8 of "MStatus=" arrive,
        // and the read stalls mid-body until the timeout.
        ServerSocket stalled = answering("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n40\r\nMStatus=");
        try {
            request = request("http://localhost:" + stalled.getLocalPort() + "/");
            request.put(Transaction.INIT_TIMEOUT, "1");
            assertEquals("M31", send(request).get(Transaction.RES_ERR_CODE));
        } finally {
            stalled.close();
        }
    }

    @Test
    public void pendingLoggingCanBeOffAndNeedsItsFolder() throws Exception {
        Map request = request(http.url);
        request.put(Transaction.REQ_DUMMY_TYPE, Transaction.RES_MSTATUS_FD);
        // With pending logging off, nothing is written to the folder.
        request.put(Transaction.INIT_USE_PENDING_LOGGING, "false");
        assertEquals(Transaction.RES_MSTATUS_FD, send(request).get(Transaction.RES_MSTATUS));
        assertEquals(0, pendingDir.getRoot().list().length);

        request = request(http.url);
        // A folder that does not exist gives M44.
        request.put(Transaction.INIT_PENDING_DIR, new File(pendingDir.getRoot(), "none").getPath());
        assertEquals("M44", send(request).get(Transaction.RES_ERR_CODE));
    }
}
