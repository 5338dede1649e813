package org.jp.illg.nora.updater.core;

public abstract class UpdaterToolBase {

	protected UpdaterToolBase() {
		super();
	}

	/**
	 * The pid of the started child, -1 where the platform can not tell it.
	 */
	protected static long getProcessID(final java.lang.Process process) {
		try {
			// A negative value matches the "could not tell" meaning of UpdaterTool.execProcess.
			return process.pid();
		}catch(UnsupportedOperationException ex) {
			return -1;
		}
	}

}
