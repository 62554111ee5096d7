/*
 * Abstract serializable base for log records; each subclass supplies getAccessLogFormat, whose
 * result CheetahLogClient sends.
 */
package jp.co.velralio.advop.cheetahlog;

import java.io.Serializable;

public abstract class Log implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String LOG_ITEM_NAME_KEY = "logName";
	protected static final String LOG_ITEM_VALUE_KEY = "logValue";
	
	public abstract LogFormat getAccessLogFormat() ;

}
