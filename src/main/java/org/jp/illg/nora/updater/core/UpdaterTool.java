package org.jp.illg.nora.updater.core;

import java.util.List;

import org.jp.illg.nora.updater.core.model.ProcessInfo;

/**
 * Operating system operations that the updater needs, one implementation per platform.
 */
public interface UpdaterTool {

	public List<ProcessInfo> getProcessList();

	/**
	 * pid as held in ProcessInfo.
	 */
	public boolean killProcess(long pid);

	/**
	 * Starts the process in the given directory without waiting for it; the pid, or a negative
	 * value when it could not be started.
	 */
	public long execProcess(String currentDirectoryPath, String processPath, String... args);

	public boolean isRunningService(String serviceName);

	public boolean stopService(String serviceName);

	public boolean startService(String serviceName);

	public boolean reloadServiceEnvironment();

	/**
	 * recursive also applies to everything under targetPath.
	 */
	public boolean changeFileOwner(String userName, String groupName, String targetPath, boolean recursive);

	public boolean changeFileMode(int permission, String targetPath, boolean recursive);

	public boolean isExistsUser(String userName);

	public boolean isExistsGroup(String groupName);

	/**
	 * One name is used both as the user name and as the group name.
	 */
	public boolean addUserAndGroup(String name);

	public boolean isExecutingSuperuser();

	public boolean reboot();

}
