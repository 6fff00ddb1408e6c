/*
 * Stand-in for the JSSE provider class of older JDKs, which JDK 17 no longer has.
 * It only carries the name "SunJSSE", so Security.addProvider(new Provider()) in
 * ComServer finds that name installed already and leaves the JDK's own SunJSSE,
 * which does the real work, in place.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", "17", "Stand-in for the JDK's SunJSSE provider");
    }
}
