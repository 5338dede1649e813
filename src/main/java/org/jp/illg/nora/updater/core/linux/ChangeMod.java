/*
 * Changes file permissions by running "sudo chmod", with -R when recursive. It returns true only
 * if the command exits with 0 within runProcess's five-second wait.
 */
package org.jp.illg.nora.updater.core.linux;

import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

import org.jp.illg.nora.updater.core.CommandCore;

public class ChangeMod extends CommandCore {

	private ChangeMod() {
		super();
	}

	public static boolean changePermission(int permission,
		@NonNull String targetPath, boolean recursive){

		if(permission < 0) {
			throw new IllegalArgumentException("Permission out of range.");
		}

		final List<String> args = new LinkedList<>();
		args.add("sudo");
		args.add("chmod");
		if(recursive) { args.add("-R"); }
		// The permission is written as decimal text, so 755 is passed as "755", while 0755, which
		// equals 493, would be passed as "493".
		args.add(String.valueOf(permission));
		args.add(targetPath);

		return runProcess(args.toArray(new String[args.size()]));
	}

}
