/*
 * Lists the install and firmware-update stages, each with an integer id, and maps an id back to
 * its constant's name.
 */
package jp.co.velralio.advop.installer.zoo;

import java.util.HashMap;
import java.util.Map;

public enum InstallState {
	INITIAL_STATE(-1),
	WAITING(0),
	INSTALLING(3),
	PRE_FIRMUPDATE(4),
	FIRMUPDATING(5),
	FIRMUPDATE_WAITING(6),
	FIRMUPDATE_DONE(7),
	APPLI_OFFLINE_AFTER_FIRMUPDATE(8),
	INSTALLING_AFTER_FIRMUPDATE(9)
	;

	private final int id;

	private InstallState(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Built once at class initialization from values(); a duplicate id makes put return the
	 * earlier constant and throws, so class loading fails.
	 */
	private static final Map<Integer,InstallState> idToEnum = new HashMap<Integer,InstallState>() {{
		for (InstallState s : InstallState.values()) {
			if (put(s.getId(), s) != null) {
				throw new IllegalArgumentException(Integer.toString(s.getId()));
			}
		}
	}};
	/**
	 * The id must be one of the declared ids, for example 5 gives "FIRMUPDATING"; ids such as 1 or
	 * 2 have no constant.
	 */
	public static String getString(int id) {
		return idToEnum.get(id).name();
	}
}
