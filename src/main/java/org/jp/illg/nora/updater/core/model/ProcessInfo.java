package org.jp.illg.nora.updater.core.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * One running process: its id, its program name without the path, and the rest of its command line.
 */
@AllArgsConstructor
@Data
public class ProcessInfo {
	/**
	 * The same id that UpdaterTool.killProcess takes.
	 */
	private long pid;
	private String name;
	private String command;
}
