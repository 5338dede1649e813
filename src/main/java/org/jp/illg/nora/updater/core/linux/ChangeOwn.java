/*
 * Sets the owner and group by running "sudo chown", adding -R when recursive. It returns true only
 * if the command exits with 0 within runProcess's five-second wait.
 */
package org.jp.illg.nora.updater.core.linux;

import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

import org.jp.illg.nora.updater.core.CommandCore;

public class ChangeOwn extends CommandCore {

	private ChangeOwn() {
		super();
	}

	public static boolean changeOwner(
		@NonNull String userName, @NonNull String groupName,
		@NonNull String targetPath, boolean recursive){

		final List<String> args = new LinkedList<>();
		args.add("sudo");
		args.add("chown");
		if(recursive) { args.add("-R"); }
		// User and group are joined with a colon, so ("nora", "nora") gives "nora:nora".
		args.add(userName + ":" + groupName);
		args.add(targetPath);

		return runProcess(args.toArray(new String[args.size()]));
	}

}
