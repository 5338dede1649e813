/*
 * Static helpers that subclasses use to run an external command: execProcess starts it, reads its
 * standard output to the end and returns the text, while runProcess reports only whether it
 * finished with exit code 0. Each call builds its own ProcessBuilder and destroys the child in a
 * finally block, so calls share no process state.
 */
package org.jp.illg.nora.updater.core;

import com.annimon.stream.function.Consumer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.jp.illg.nora.updater.util.ProcessUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract with a protected constructor, so it is only extended, as by command wrappers such as
 * ChangeMod and ChangeOwn.
 */
public abstract class CommandCore {

	private static final Logger log = LoggerFactory.getLogger(CommandCore.class);

	protected CommandCore() {
		super();
	}

	/**
	 * Returns standard output decoded as UTF-8 with each line ending in '\n', so output "a\r\nb"
	 * comes back as "a\nb\n". If the start or a read fails, the error is logged and whatever was
	 * read so far is returned, possibly an empty string.
	 */
	protected static final String execProcess(String ... args) {

		final StringBuilder sb = new StringBuilder();

		final ProcessBuilder pb = new ProcessBuilder(args);
		java.lang.Process process = null;

		try {
			process = pb.start();

			try(final BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				while(true) {
					String readLine = "";
					if((readLine = reader.readLine()) != null) {
						sb.append(readLine);
						sb.append('\n');
					}else {
						break;
					}
				}
			}

		}catch(IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
		}finally {
			// This runs after the reader reaches end of stream, and it also ends a child left
			// running after a failure.
			if(process != null) {process.destroy();}
		}

		return sb.toString();
	}

	/**
	 * Collects and returns the output exactly as the overload above does.
	 */
	protected static final String execProcess(
		final Consumer<String> func, String ... args) {

		final StringBuilder sb = new StringBuilder();

		final ProcessBuilder pb = new ProcessBuilder(args);
		java.lang.Process process = null;

		try {
			process = pb.start();

			try(final BufferedReader reader = new BufferedReader(
				new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))){
				while(true) {
					String readLine = "";
					if((readLine = reader.readLine()) != null) {
						sb.append(readLine);
						sb.append('\n');
					}else {
						break;
					}
				}
			}

		}catch(IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
		}finally {
			if(process != null) {process.destroy();}
		}

		return sb.toString();
	}

	/**
	 * Starts the command without reading its output and waits at most five seconds for it.
	 */
	protected static final boolean runProcess(String ... args) {

		final ProcessBuilder pb = new ProcessBuilder(args);
		java.lang.Process process = null;

		try {
			process = pb.start();

			// A command still running after the wait counts as failed; destroy in the finally block
			// ends it.
			return process.waitFor(5, TimeUnit.SECONDS) && process.exitValue() == 0;
		}catch(InterruptedException e) {
			// Keeps the interrupt flag set for the caller and falls through to return false.
			Thread.currentThread().interrupt();
		}catch(IOException ex) {
			if(log.isErrorEnabled()) {
				log.error("Could not execute process", ex);
			}
			return false;
		}finally {
			if(process != null) {process.destroy();}
		}

		return false;
	}

	/**
	 * Hands each output line to func; true only if the command exits with 0.
	 */
	protected static final boolean runProcess(final Consumer<String> func, String ... args) {
		return ProcessUtil.runProcess(func, args);
	}

}
