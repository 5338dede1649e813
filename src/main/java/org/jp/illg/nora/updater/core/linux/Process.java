/*
 * Lists running Linux processes by running "ps auxf" and parsing each output line with two regular
 * expressions: one splits the row into columns, and the other splits the COMMAND column into an
 * executable path and its arguments. Lines that do not match, such as the header whose PID column
 * is not numeric, are skipped. An IOException yields whatever was parsed so far.
 */
package org.jp.illg.nora.updater.core.linux;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jp.illg.nora.updater.core.CommandCore;
import org.jp.illg.nora.updater.core.model.ProcessInfo;

public class Process extends CommandCore {

	/**
	 * Matches one "ps aux" row with eleven columns; START is H:MM for a process started today, a
	 * date such as Dec11 for an earlier day, or a year; TIME is in H:MM form.
	 */
	private static final Pattern psLinePattern =
		Pattern.compile(
			"^(?<USER>\\S+)\\s+(?<PID>[0-9]+)\\s+(?<CPU>[0-9.]+)\\s+(?<MEM>[0-9.]+)"
			+ "\\s+(?<VSZ>[0-9]+)\\s+(?<RSS>[0-9]+)\\s+(?<TTY>\\S+)\\s+(?<STAT>\\S+)"
			+ "\\s+(?<START>[0-9]+\\:[0-9]+|[A-Za-z]{3}[0-9]{1,2}|[0-9]{4})\\s+(?<TIME>[0-9]+\\:[0-9]+)\\s+(?<COMMAND>.+)$"
		);

	/**
	 * Skips the tree drawing that the f option puts before a command, made of backslashes, pipes,
	 * underscores and spaces. It then takes the first word as PROCESSPATH and the rest as COMMAND,
	 * so "\_ /usr/bin/java -jar x.jar" gives "/usr/bin/java" and "-jar x.jar".
	 */
	private static final Pattern cmdPattern =
		Pattern.compile("^(\\\\|\\||\\_|\\s)*(?<PROCESSPATH>\\S+)(\\s(?<COMMAND>.*)){0,1}$");

	private Process() {
		super();
	}

	public static final List<ProcessInfo> getProcessList(){
		final List<ProcessInfo> result = new ArrayList<>();

		final ProcessBuilder pb = new ProcessBuilder("ps", "auxf");
		java.lang.Process process = null;

		try {
			process = pb.start();

			try(final BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				String readLine = null;
				while((readLine = reader.readLine()) != null) {
					final Matcher m = psLinePattern.matcher(readLine);
					if(!m.matches()){continue;}
					final String pidString = m.group("PID");
					long pid = -1;
					try {
						pid = Long.valueOf(pidString);
					}catch(NumberFormatException e) {}

					if(pid < 0) {continue;}

					final String cmd = m.group("COMMAND");
					if(cmd == null || "".equals(cmd)) {continue;}
					final Matcher cmdMatcher = cmdPattern.matcher(cmd);
					if(!cmdMatcher.matches()) {continue;}
					final String processPath = cmdMatcher.group("PROCESSPATH");
					// Keeps the part after the last slash, so "/usr/bin/java" gives "java". A path
					// with no slash, or one that ends in a slash, is kept whole.
					final int p = processPath.lastIndexOf("/");
					final String processName =
						((p >= 0 && p + 1 < processPath.length()) ? processPath.substring(p + 1) : processPath);
					if("".equals(processName)) {continue;}

					final String commandLine = cmdMatcher.group("COMMAND");

					// The arguments become an empty string when the command has none.
					result.add(new ProcessInfo(pid, processName, (commandLine != null ? commandLine : "")));
				}
			}

		}catch(IOException e) {
		}finally {
			if(process != null) {process.destroy();}
		}

		return result;
	}

}
