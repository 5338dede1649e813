/*
 * Runs external commands with standard error merged into standard output, reads the output as
 * UTF-8 lines, waits up to ten seconds for the process to exit, and then destroys it. execProcess
 * returns the collected text. Both runProcess overloads return whether the command exited with
 * status zero: one buffers the output only for the debug log, and the other passes each line to a
 * caller's consumer. getCommandString builds the command text used in the log messages. No state
 * is shared between calls.
 */
package org.jp.illg.nora.updater.util;

import com.annimon.stream.function.Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil {

	private static final Logger log = LoggerFactory.getLogger(ProcessUtil.class);

	private ProcessUtil() {}

	public static final String execProcess(@NonNull final String... args) {
		final StringBuilder sb = new StringBuilder();
		final ProcessBuilder pb = new ProcessBuilder(args);
		// Merging standard error into standard output lets one reader drain both, so the child
		// cannot stall on a full, unread error pipe.
		pb.redirectErrorStream(true);
		Process process = null;

		try{
			process = pb.start();

			if(log.isTraceEnabled()) {
				log.trace("Executing process..." + getCommandString(pb));
			}

			// Closing the child's standard input at once gives it end-of-input, so a command that
			// reads input does not wait forever.
			process.getOutputStream().close();

			try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				String readLine = "";
				// readLine strips "\n", "\r\n" or "\r", and each line is re-ended with '\n'. For
				// example, output "a\r\nb" becomes "a\nb\n". The loop ends only when the child
				// closes its output.
				while((readLine = reader.readLine()) != null) {
					sb.append(readLine);
					sb.append('\n');
				}
			}

			// The result of waitFor is not checked, so the collected text is returned whether or
			// not the process has exited.
			process.waitFor(10, TimeUnit.SECONDS);

		}catch (InterruptedException e) {
			// Restores the interrupt flag for the caller. The text gathered so far is still
			// returned.
			Thread.currentThread().interrupt();
		}catch (IOException ex) {
			// A failure to start the process or to read its output is logged here, not thrown. If
			// start fails, the method returns an empty string.
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
		}finally {
			if(process != null) {
				process.destroy();
			}
		}

		if(log.isDebugEnabled()) {
			log.debug("Execute process result..."
					+ "(" + getCommandString(pb) + ")"
					+ System.lineSeparator()
					+ sb.toString());
		}

		return sb.toString();
	}

	/**
	 * Returns true only when the process exits within ten seconds with status 0. A start failure,
	 * read error or interruption leaves the result false.
	 */
	public static final boolean runProcess(@NonNull final String... args) {
		boolean result = false;
		final StringBuilder sb = new StringBuilder();
		final ProcessBuilder pb = new ProcessBuilder(args);
		pb.redirectErrorStream(true);
		Process process = null;

		try{
			process = pb.start();

			if(log.isTraceEnabled()) {
				log.trace("Executing process..." +getCommandString(pb));
			}

			process.getOutputStream().close();

			try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				String readLine = "";
				while((readLine = reader.readLine()) != null) {
					sb.append(readLine);
					sb.append('\n');
				}
			}

			// A process still running after the 10 second wait counts as failed.
			result = process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;

		}catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}catch (IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
		}finally {
			if(process != null) {
				process.destroy();
			}
		}

		if(log.isDebugEnabled()) {
			log.debug("Execute process result..."
					+ "(" + getCommandString(pb) + ")"
					+ System.lineSeparator()
					+ sb.toString());
		}

		return result;
	}

	/**
	 * Hands each output line, without its terminator, to func on the calling thread as soon as it
	 * is read. The output is not buffered, so the debug log shows only the command.
	 */
	public static final boolean runProcess(
		@NonNull final Consumer<String> func,
		@NonNull final String... args
	) {
		boolean result = false;
		final ProcessBuilder pb = new ProcessBuilder(args);
		pb.redirectErrorStream(true);
		Process process = null;

		try{
			process = pb.start();

			if(log.isTraceEnabled()) {
				log.trace("Executing process..." +getCommandString(pb));
			}

			process.getOutputStream().close();

			try(BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				String readLine = "";
				while((readLine = reader.readLine()) != null) {
					func.accept(readLine);
				}
			}

			// The && matters: exitValue is reached only after waitFor reports an exit, since
			// exitValue throws IllegalThreadStateException on a running process.
			result = process.waitFor(10, TimeUnit.SECONDS) && process.exitValue() == 0;

		}catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}catch (IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
		}finally {
			if(process != null) {
				process.destroy();
			}
		}

		if(log.isDebugEnabled()) {
			log.debug("Execute process result..."
					+ "(" + getCommandString(pb) + ")");
		}

		return result;
	}

	/**
	 * Joins the command words with single spaces and adds no quoting. For example, ["unzip", "-o",
	 * "a b.zip"] becomes "unzip -o a b.zip".
	 */
	private static final String getCommandString(final ProcessBuilder pb) {

		final StringBuilder dsb = new StringBuilder();

		final List<String> cmds = pb.command();
		final Iterator<String> it = cmds.iterator();
		while(it.hasNext()) {
			dsb.append(it.next());
			if(it.hasNext()) {
				dsb.append(' ');
			}
		}

		return dsb.toString();
	}

}
