/*
 * Gives GWLib classes one shared log4j Logger, named after this class, through a singleton that
 * getInstance creates lazily. getLogger always reads the singleton's logger, so constructing
 * another CVSLogger directly does not change what it returns.
 */
package Jp.DradaTro.CVS.GWLib;

import org.apache.log4j.Logger;

/** 
 * GWLib内ログ出力ライブラリ
*/
class CVSLogger {
	/** ログ出力Loggerインスタンス */
	protected Logger logger = null;

	protected static CVSLogger singleton = null;

	/**インスタンス取得
	 * 
	 * @return CVSLogger 
	 */
	public static CVSLogger getInstance(){
		if (singleton == null) {	        
			singleton = new CVSLogger();	    
		}
	  return singleton;
	}
	
	public CVSLogger(){
		logger =  Logger.getLogger(CVSLogger.class.getName());
	}
	
	/**
	 * LoggerクラスのgetLoggerつなぎ変え
	 * @return Logger logで解析内容を出力するクラス
	 */
	protected static Logger getLogger(){
		return getInstance().logger;
	}
}
