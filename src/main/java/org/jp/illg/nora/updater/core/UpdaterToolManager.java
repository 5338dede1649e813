/*
 * Picks the UpdaterTool implementation for the running operating system and builds it by
 * reflection from its class name, so neither platform class is referenced directly here.
 */
package org.jp.illg.nora.updater.core;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterToolManager {

	private static final Logger log = LoggerFactory.getLogger(UpdaterToolManager.class);

	private UpdaterToolManager() {
		super();
	}

	/**
	 * Windows is tested first, then Linux. Any other system gets a RuntimeException rather than
	 * null.
	 */
	public static final UpdaterTool getUpdaterTool() {
		if (SystemUtils.IS_OS_WINDOWS) {
			return createUpdaterToolInstance("org.jp.illg.nora.updater.core.UpdaterToolWindows");
		}else if(SystemUtils.IS_OS_LINUX) {
			return createUpdaterToolInstance("org.jp.illg.nora.updater.core.UpdaterToolLinux");
		}else {
			throw new RuntimeException("This operating system is not supported.");
		}
	}

	/**
	 * Loads the class and calls its public no-argument constructor. A missing class or
	 * constructor, or one that throws, is logged and null is returned, so getUpdaterTool can
	 * return null.
	 */
	private static final UpdaterTool createUpdaterToolInstance(String className) {
		UpdaterTool instance = null;

		try {
			@SuppressWarnings("unchecked")
			final Class<? extends UpdaterTool> targetClass = (Class<? extends UpdaterTool>) Class.forName(className);
			final Constructor<? extends UpdaterTool> targetConstructor = targetClass.getConstructor();

			instance = targetConstructor.newInstance();
		}catch(ReflectiveOperationException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not create instance.", ex);
			}
		}

		return instance;
	}

}
