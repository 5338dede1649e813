/*
 * Linux implementation of UpdaterTool. Process listing, service control, ownership and permission
 * changes and user checks are handed to static helpers in the linux package, while killing and
 * launching processes are done here with ProcessBuilder. The class holds no state of its own, so
 * its methods can be called in any order.
 */
package org.jp.illg.nora.updater.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.jp.illg.nora.updater.core.linux.ChangeMod;
import org.jp.illg.nora.updater.core.linux.ChangeOwn;
import org.jp.illg.nora.updater.core.linux.Service;
import org.jp.illg.nora.updater.core.linux.UserGroups;
import org.jp.illg.nora.updater.core.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterToolLinux extends UpdaterToolBase implements UpdaterTool {

	private static final Logger log = LoggerFactory.getLogger(UpdaterToolLinux.class);

	@Override
	public List<ProcessInfo> getProcessList() {
		return org.jp.illg.nora.updater.core.linux.Process.getProcessList();
	}

	@Override
	public boolean killProcess(long pid) {

		// Negative ids are rejected before anything runs, so the -1 that execProcess returns after
		// a failed start never reaches kill.
		if(pid < 0) {return false;}

		// Sends SIGKILL, which the target cannot catch, so it ends without any cleanup of its own.
		// Success means kill itself exited with 0.
		final ProcessBuilder pb = new ProcessBuilder("kill", "-KILL", String.valueOf(pid));
		java.lang.Process process = null;
		try {
			process = pb.start();

			// Waits at most ten seconds; a kill still running then counts as failed.
			return process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;
		}catch(InterruptedException e) {
			// Keeps the interrupt flag set and falls through to return false.
			Thread.currentThread().interrupt();
		}catch(IOException ex) {
			if(log.isInfoEnabled()) {
				log.info("Kill process error = " + pid, ex);
			}
			return false;
		}finally {
			if(process != null) {process.destroy();}
		}

		return false;
	}

	@Override
	public long execProcess(@NonNull String currentDirectoryPath, @NonNull String processPath, String... args) {

		final List<String> processCommands = new ArrayList<>();
		processCommands.add(processPath);
		if(args != null && args.length > 0) {
			for(String arg : args) {processCommands.add(arg);}
		}

		final ProcessBuilder pb = new ProcessBuilder(processCommands);
		// The child starts in currentDirectoryPath, not in this JVM's working directory.
		pb.directory(new File(currentDirectoryPath));
		// Nothing reads the child's output, so it is discarded rather than left to fill a pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		java.lang.Process process = null;
		try {
			process = pb.start();
			return getProcessID(process);
		}catch(IOException ex) {
			if(log.isErrorEnabled()) {
				// The logged command joins the path and args with spaces and keeps a trailing
				// space, for example "app -v ".
				final StringBuilder sb = new StringBuilder();
				sb.append(processPath);
				if(args != null && args.length > 0) {
					sb.append(' ');
					for(String arg : args) {
						sb.append(arg);
						sb.append(' ');
					}
				}
				log.error("Could not execute target process " + sb.toString(), ex);
			}
			// -1 marks a failed start, and callers such as reboot test for a negative value.
			return -1;
		}
	}

	@Override
	public boolean isRunningService(@NonNull String serviceName){
		return Service.isRunningService(serviceName);
	}

	@Override
	public boolean stopService(@NonNull String serviceName) {
		return Service.stopService(serviceName);
	}

	@Override
	public boolean startService(@NonNull String serviceName) {
		return Service.startService(serviceName);
	}

	@Override
	public boolean reloadServiceEnvironment() {
		return Service.reloadServiceDaemon();
	}

	@Override
	public boolean changeFileOwner(@NonNull String userName, @NonNull String groupName, @NonNull String targetPath,
		boolean recursive) {
		return ChangeOwn.changeOwner(userName, groupName, targetPath, recursive);
	}

	@Override
	public boolean changeFileMode(int permission, @NonNull String targetPath, boolean recursive) {
		return ChangeMod.changePermission(permission, targetPath, recursive);
	}

	@Override
	public boolean isExistsUser(String userName) {
		return UserGroups.isExistsUser(userName);
	}

	@Override
	public boolean isExistsGroup(String groupName) {
		return UserGroups.isExistsGroup(groupName);
	}

	@Override
	public boolean addUserAndGroup(String name) {
		return UserGroups.addUserAndGroup(name);
	}

	@Override
	public boolean isExecutingSuperuser() {
		// Superuser means the id reported by UserGroups is 0, the id of root.
		return UserGroups.getCurrentUserGroupID(false) == 0;
	}

	/**
	 * Only starts "shutdown -r" and does not wait for it, so true means the command launched, not
	 * that a reboot has happened.
	 */
	@Override
	public boolean reboot() {
		// A negative pid means shutdown could not be started.
		return execProcess(System.getProperty("user.dir"), "shutdown", "-r") >= 0;
	}

}
