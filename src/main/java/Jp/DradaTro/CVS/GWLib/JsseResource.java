/*
 * Looks up the JSSE provider class name set for an algorithm in the Jsse resource bundle, through
 * one instance created when the class loads.
 */
package Jp.DradaTro.CVS.GWLib;

import java.util.ResourceBundle;

public final class JsseResource {
	public final static String DEFAULT_PROVIDER = "com.sun.net.ssl.internal.ssl.Provider";
	
	private ResourceBundle resources = null;
	private static JsseResource instance = new JsseResource();
	
	private JsseResource() {
		resources = ResourceBundle.getBundle("Jp.DradaTro.CVS.GWLib.Jsse");
	}
	
	public static JsseResource getInstance() {
		return instance;
	}
	
	/**
	 * A missing key or a value that is not a String yields DEFAULT_PROVIDER instead of an
	 * exception.
	 */
	public String find(String algorithm) {
		try {
			Object provider = resources.getObject(algorithm);
			if (provider == null) {
				throw new Exception();
			}
			return (String)provider;
		} catch (Exception e) {
			return DEFAULT_PROVIDER;
		}
	}
}
