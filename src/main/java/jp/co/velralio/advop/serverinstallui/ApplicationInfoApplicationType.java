/*
 * Application type constants MONO and HYBRID; the private constructor limits instances to these
 * two, and toString returns each one's label.
 */
package jp.co.velralio.advop.serverinstallui;

public class ApplicationInfoApplicationType {
	/** Application Type  MONO */
	public static final ApplicationInfoApplicationType MONO = new ApplicationInfoApplicationType("MONO");
	/** Application Type  HYBRID */
	public static final ApplicationInfoApplicationType HYBRID = new ApplicationInfoApplicationType("HYBRID");
	
	private String mApplicationType;
	
	private ApplicationInfoApplicationType(String ApplicationType) {
		this.mApplicationType = ApplicationType;
	}
	
	@Override
	public String toString() {
		return this.mApplicationType;
	}
}
