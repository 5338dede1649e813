/*
 * Windows implementation of UpdaterTool. Process listing and killing go through the windows
 * ProcessUtil helper and the admin check goes through AdminUtil, while starting programs and
 * reboot use ProcessBuilder here. The service, ownership, mode, user and group methods throw
 * UnsupportedOperationException, so callers must check the platform before using them.
 */
package org.jp.illg.nora.updater.core;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.Predicate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jp.illg.nora.updater.core.model.ProcessInfo;
import org.jp.illg.nora.updater.core.windows.AdminUtil;
import org.jp.illg.nora.updater.core.windows.ProcessUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterToolWindows extends UpdaterToolBase implements UpdaterTool {

	private static final Logger log = LoggerFactory.getLogger(UpdaterToolWindows.class);

	/**
	 * Turns each property set from ProcessUtil into a ProcessInfo, then drops the entries whose
	 * pid is negative.
	 */
	@Override
	public List<ProcessInfo> getProcessList() {
		return
			Stream.of(ProcessUtil.getProcessList())
			.map(new Function<Properties, ProcessInfo>() {
				@Override
				public ProcessInfo apply(Properties t) {
					// A missing or non-numeric ProcessId stays -1 and is removed by the filter
					// below. Because Integer.valueOf is used, a value above Integer.MAX_VALUE also
					// fails to parse and is dropped.
					final String pidString = t.getProperty("ProcessId", "-1");
					long pid = -1;
					try {
						pid = Integer.valueOf(pidString);
					}catch(NumberFormatException e) {}

					final String name = t.getProperty("Name", "");
					// Cuts the name at its first dot, so "java.exe" gives "java" and "a.b.exe"
					// gives "a". A name with no dot, or one that starts with a dot, is kept whole.
					final int p = name.indexOf(".");
					final String processName;
					if(p > 0) {
						processName = name.substring(0, p);
					}else {
						processName = name;
					}

					// A missing CommandLine becomes an empty string.
					final String command = t.getProperty("CommandLine", "");

					return new ProcessInfo(pid, processName, command);
				}
			})
			.filter(new Predicate<ProcessInfo>() {
				@Override
				public boolean test(ProcessInfo i) {
					return i.getPid() >= 0;
				}
			})
			.toList();
	}

	@Override
	public boolean killProcess(long pid) {
		// Rejects negative ids, such as the -1 from a failed execProcess, before ProcessUtil is
		// called.
		if(pid < 0) {return false;}

		return ProcessUtil.killTargetPID(pid);
	}

	@Override
	public long execProcess(String currentDirectoryPath, String processPath, String... args) {

		// Args follow processPath in order, and a null args array runs the program alone. For
		// example, ("C:\\app", "app.exe", "-v") runs app.exe -v with C:\\app as the working
		// directory.
		final List<String> processCommands = new ArrayList<>();
		processCommands.add(processPath);
		if(args != null && args.length > 0) {
			for(String arg : args) {processCommands.add(arg);}
		}

		final ProcessBuilder pb = new ProcessBuilder(processCommands);
		pb.directory(new File(currentDirectoryPath));
		// Nothing reads the child's output, so it is discarded rather than left to fill a pipe.
		pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		try {
			final Process p = pb.start();
			// Closing the child's standard input right away means a program that reads it sees end
			// of input instead of waiting.
			p.getOutputStream().close();
			return getProcessID(p);
		}catch(IOException ex) {
			if(log.isErrorEnabled()) {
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
			return -1;
		}
	}

	@Override
	public boolean isRunningService(String serviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean stopService(String serviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean startService(String serviceName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean reloadServiceEnvironment() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean changeFileOwner(String userName, String groupName, String targetPath, boolean recursive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean changeFileMode(int permission, String targetPath, boolean recursive) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isExistsUser(String userName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isExistsGroup(String groupName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addUserAndGroup(String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isExecutingSuperuser() {
		// Unlike the service, file and account methods above, this one is backed by AdminUtil
		// rather than throwing.
		return AdminUtil.isExecutingSuperuser();
	}

	/**
	 * Returns as soon as shutdown has started and does not wait for the reboot itself.
	 */
	@Override
	public boolean reboot() {
		// Reboots immediately (/t 0); a negative pid means shutdown could not be started.
		return execProcess(System.getProperty("user.dir"), "shutdown", "/r", "/t", "0") >= 0;
	}

}
