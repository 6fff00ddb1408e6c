/*
 * Looks up the JCE provider class name set for an algorithm in the Jce resource bundle, through
 * one instance created when the class loads.
 */
package Jp.DradaTro.CVS.GWLib;

import java.util.ResourceBundle;

public final class JceResource {
	public final static String DEFAULT_PROVIDER = "com.sun.crypto.provider.SunJCE";
	
	private ResourceBundle resources = null;
	private static JceResource instance = new JceResource();
	
	private JceResource() {
		resources = ResourceBundle.getBundle("Jp.DradaTro.CVS.GWLib.Jce");
	}
	
	public static JceResource getInstance() {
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
