/*
 * Checks the push HMAC checks against a fixed HMAC-SHA1 test vector. PushAuthentication checks
 * with its configured key and ignores hex case. It refuses a changed body and an empty key.
 * PushHelper computes and checks through the provider JceResource names for HmacSHA1, and the
 * check fails when the provider name is unknown.
 */
package Jp.DradaTro.CVS.GWLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** HMAC checks of pushed messages, against RFC 2202's HMAC-SHA1 test case 2. */
public class PushTest {
    static final String BODY = "what do ya want for nothing?";
    /**
     * The expected lowercase hex digest of BODY under the hex key that these tests use throughout.
     */
    static final String HMAC = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79";

    @Test
    public void pushAuthenticationChecksWithTheConfiguredKey() throws Exception {
        PushAuthentication auth = new PushAuthentication();
        assertTrue(auth.checkMessage(BODY, HMAC));
        assertTrue(auth.checkMessage(BODY, HMAC.toUpperCase()));
        assertFalse(auth.checkMessage(BODY + ".", HMAC));
        assertFalse(PushAuthentication.checkMessage("", BODY, HMAC));
    }

    @Test
    public void pushHelperChecksThroughTheNamedProvider() {
        PushHelper helper = PushHelper.getInstance();
        String provider = JceResource.getInstance().find("HmacSHA1");
        assertEquals(HMAC, helper.calcHmac(provider, "4a656665", BODY));
        assertTrue(helper.checkHmac(provider, "4a656665", BODY, HMAC));
        assertFalse(helper.checkHmac("no.such.Provider", "4a656665", BODY, HMAC));
    }
}
