package org.jp.illg.nora.updater.core.windows;

import org.jp.illg.nora.updater.core.CommandCore;

public class AdminUtil extends CommandCore {

	private AdminUtil() {
		/*NOP*/
	}

	/**
	 * "net session" succeeds only for a process with administrator rights.
	 */
	public static final boolean isExecutingSuperuser() {
		// runProcess allows five seconds, so a slower reply also counts as no administrator
		// rights.
		return runProcess("net", "session");
	}

}
