/*
 * Concrete LogFormat adding nothing; its constructor only runs LogFormat's no-argument
 * constructor.
 */
package jp.co.velralio.advop.cheetahlog;

public class AccessLogFormat extends LogFormat {

	public AccessLogFormat() {
		super();
		
	}
	

}
