/*
 * Checks behaviour that needs no gateway. createRequest copies the non-empty settings. Local
 * errors come back as failure-hard maps placed at the library, filled in with the message, action
 * code and txn-version. genHash hashes its joined arguments.
 */
package Jp.DradaTro.CVS.GWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;

/** Requests from the settings, local errors and genHash. */
public class TransactionTest {

    @Test
    public void createRequestTakesTheNonEmptySettings() {
        Map request = TransactionFactory.createRequest();
        assertEquals("1.0", request.get(Transaction.REQ_TXN_VERSION));
        assertEquals("testsecret", request.get(Transaction.REQ_SECRET));
        assertEquals("4a656665", request.get(Transaction.REQ_KEY_HA1));
        assertEquals("ja", request.get(Transaction.REQ_ACCEPT_LANGUAGE));
        // No dummy-type key appears, as the settings give it no value.
        assertFalse(request.containsKey(Transaction.REQ_DUMMY_TYPE));
    }

    @Test
    public void localErrorsComeBackAsFailureHardMaps() {
        Transaction trn = TransactionFactory.createInstance();
        // A request with no command gives M01 with action code 01.
        Map response = trn.doTransaction(TransactionFactory.createRequest());
        assertEquals(Transaction.RES_MSTATUS_FH, response.get(Transaction.RES_MSTATUS));
        assertEquals(Transaction.RES_MERRLOC_AT_MDK, response.get(Transaction.RES_MERRLOC));
        assertEquals("M01", response.get(Transaction.RES_ERR_CODE));
        assertEquals(MessageResource.getInstance().find("M01"), response.get(Transaction.RES_MERRMSG));
        assertEquals("01", response.get(Transaction.RES_ACTION_CODE));
        assertEquals("1.0", response.get(Transaction.RES_TXN_VERSION));

        Map request = TransactionFactory.createRequest();
        // An empty gw-hosts counts as missing: M41, with the setting's name in the message.
        request.put(Transaction.INIT_GW_HOSTS, "");
        response = trn.sendMServer("entry", request);
        assertEquals("M41", response.get(Transaction.RES_ERR_CODE));
        assertTrue(((String) response.get(Transaction.RES_MERRMSG)).indexOf("gw-hosts") >= 0);

        request = TransactionFactory.createRequest();
        // A timeout that is not a number gives the bundle's timeout text and action code 04.
        request.put(Transaction.INIT_TIMEOUT, "soon");
        response = trn.sendMServer("entry", request);
        assertEquals(Transaction.RES_MSTATUS_FH, response.get(Transaction.RES_MSTATUS));
        assertEquals(MessageResource.getInstance().find("timeout"), response.get(Transaction.RES_MERRMSG));
        assertEquals("04", response.get(Transaction.RES_ACTION_CODE));

        // A request without txn-version, and a pending folder set to null
        assertEquals("M01", trn.doTransaction(new Hashtable()).get(Transaction.RES_ERR_CODE));
        // A null pending folder on the instance is reported as M44 even though the host on port 1
        // is unreachable.
        trn.setPendingDir(null);
        request = TransactionFactory.createRequest();
        request.put(Transaction.INIT_GW_HOSTS, "http://localhost:1/");
        assertEquals("M44", trn.sendMServer("entry", request).get(Transaction.RES_ERR_CODE));
    }

    @Test
    public void genHashIsSha1OfTheJoinedFields() {
        // printf '%s' "4a656665:entry:20261217120000" | sha1sum
        assertEquals("e8ef60804a5ae8610c9a4c96b09fd046561921a9",
                Transaction.genHash("4a656665", "entry", "20261217120000"));
    }
}
