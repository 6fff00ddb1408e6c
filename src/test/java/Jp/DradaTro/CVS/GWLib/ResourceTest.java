/*
 * Checks look-ups in the provider, message and action-code bundles, each reached through a
 * singleton. Known keys give their entries, unknown keys give the class's DEFAULT_PROVIDER or
 * UNDEFINED, and message arguments are filled into the text. The message language is shared by all
 * callers, so each test that changes it sets it back to en in a finally block, and the default
 * locale is restored as well.
 */
package Jp.DradaTro.CVS.GWLib;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** Look-ups in the provider, message and action-code bundles. */
public class ResourceTest {

    @Test
    public void providerLookups() {
        assertEquals("com.sun.crypto.provider.SunJCE", JceResource.getInstance().find("HmacSHA1"));
        assertEquals(JceResource.DEFAULT_PROVIDER, JceResource.getInstance().find("HmacMD5"));
        assertEquals("sun.security.ssl.SunJSSE", JsseResource.getInstance().find("SunX509"));
        assertEquals(JsseResource.DEFAULT_PROVIDER, JsseResource.getInstance().find("TLSv1.3"));
    }

    @Test
    public void messageLookups() {
        MessageResource messages = MessageResource.getInstance();
        assertEquals("The request has no command.", messages.find("M01"));
        assertEquals(MessageResource.UNDEFINED, messages.find("M99"));
        assertEquals("The setting gw-hosts is missing.", messages.find("M41", "gw-hosts"));
        messages.setLanguage("ja");
        try {
            assertEquals("設定 KEY_HA1 がありません。", messages.find("M41", "KEY_HA1"));
        } finally {
            messages.setLanguage("en");
        }
        // After switching back, English texts return, so the language set last decides each
        // look-up.
        assertEquals("The request has no command.", messages.find("M01"));
    }

    @Test
    public void messageLanguageOnJapaneseJvm() {
        MessageResource messages = MessageResource.getInstance();
        Locale saved = Locale.getDefault();
        // A Japanese default locale shows that the language given to setLanguage, not the JVM
        // locale, picks the bundle.
        Locale.setDefault(Locale.JAPAN);
        try {
            messages.setLanguage("en");
            assertEquals("The setting KEY_HA1 is missing.", messages.find("M41", "KEY_HA1"));
            messages.setLanguage("ja");
            assertEquals("設定 KEY_HA1 がありません。", messages.find("M41", "KEY_HA1"));
        } finally {
            Locale.setDefault(saved);
            messages.setLanguage("en");
        }
    }

    @Test
    public void actionCodeLookups() {
        assertEquals("02", ActionResource.getInstance().find("M11"));
        assertEquals(ActionResource.UNDEFINED, ActionResource.getInstance().find("M99"));
    }
}
