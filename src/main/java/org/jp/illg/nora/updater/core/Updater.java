/*
 * Installs or updates one of several packaged applications from a release channel on Windows or
 * Linux. update picks the target directory and application type from its arguments, from the jars
 * already found there, or from a console menu. It then compares the installed jar's version with
 * the newest release URL read from a JSON release file, asks for confirmation unless told to
 * assume yes, and runs the user's before_update and after_update scripts around updateInternal.
 * updateInternal stops the running application, and updateFiles extracts the release zip into a
 * temporary directory, checks jar signatures and copies the files over the target. On Linux it
 * then fixes ownership and modes, installs a systemd unit and a daily cron entry.
 * versionComparator is shared by the update check and by picking the installed jar, so both use
 * the same newest-first version order.
 */
package org.jp.illg.nora.updater.core;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Predicate;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.SystemUtils;
import org.jp.illg.nora.updater.core.linux.Cron;
import org.jp.illg.nora.updater.core.model.ProcessInfo;
import org.jp.illg.nora.updater.model.NoraApplicationChannelType;
import org.jp.illg.nora.updater.model.NoraApplicationInfo;
import org.jp.illg.nora.updater.model.NoraApplicationType;
import org.jp.illg.nora.updater.util.ProcessUtil;
import org.jp.illg.nora.updater.util.ZipExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {

    /**
     * Only static methods are used; the private constructor keeps the class from being
     * instantiated.
     */
    private Updater() {}

    public static final boolean update(
        final URL noraCertUrl,
        final boolean isDebug,
        final boolean isAssumeYes,
        final boolean isForceUpdate,
        final boolean isRebootAfterUpdate,
        final NoraApplicationType applicationType,
        final String targetDirectoryPath,
        final String userName,
        @NonNull final NoraApplicationChannelType updateChannel,
        final int updateScheduleHours,
        final int updateScheduleMinutes
    ) {

        NoraApplicationType targetApplicationType = applicationType;
        String setupUserName = userName;

        // Both null and empty user names fall back to userNameDefault; the name is shown and used
        // only in the Linux steps (ownership, systemd unit and cron).
        if(setupUserName == null || "".equals(setupUserName)) {
            setupUserName = userNameDefault;
        }

        final UpdaterTool updaterTool = UpdaterToolManager.getUpdaterTool();

        if(log.isInfoEnabled()) {
            log.info("Checking super user rights...");
        }

        // The privilege check comes before any directory work because the later steps stop
        // services, kill processes and write under /opt, /etc/systemd/system and /etc/cron.d.
        if(updaterTool.isExecutingSuperuser() == false) {
            if(log.isErrorEnabled()) {
                log.error("Must be run by privileged user(administrator), add 'sudo' and execute on linux.");
            }

            return false;
        }else {
            if(log.isInfoEnabled()) {
                log.info("Super user rights OK !");
            }
        }

        File targetDirectory = null;
        File baseDirectory = null;

        // Without an explicit path, the base is the user's home on Windows or /opt on Linux, and
        // the target is base/<type name> only when the type is already known; otherwise the target
        // stays null for the scan below. With an explicit path, its parent becomes the base, so a
        // bare name with no parent part fails here.
        if(targetDirectoryPath == null) {
            if(SystemUtils.IS_OS_WINDOWS) {
                baseDirectory = new File(baseDirectoryWindows);
            }else if(SystemUtils.IS_OS_LINUX) {
                baseDirectory = new File(baseDirectoryLinux);
            }else {
                if(log.isErrorEnabled()) {
                    log.error("This operating system is not supported");
                }

                return false;
            }

            if(targetApplicationType != null) {
                targetDirectory = new File(baseDirectory, targetApplicationType.toString());
            }
        }else {
            targetDirectory = new File(targetDirectoryPath);

            final String baseDirectoryPath = targetDirectory.getParent();
            if(baseDirectoryPath == null) {
                if(log.isErrorEnabled()) {
                    log.error("Could not detect base directory");
                }

                return false;
            }

            baseDirectory = new File(baseDirectoryPath);
        }

        // Type unknown and no directory: each subdirectory of the base is scanned, and the first
        // one holding a jar whose name starts with a type name decides both the type and the
        // directory. If none matches, the user picks a type and the directory becomes base/<type>.
        if(targetApplicationType == null) {
            if(targetDirectory == null) {
                final File[] dirsInBaseDir = baseDirectory.listFiles(new FileFilter() {
                    public boolean accept(File f) {return f.isDirectory();}
                });

                for(File f : dirsInBaseDir) {
                    final NoraApplicationInfo appInfo = detectInstalledApplicationType(f.getAbsolutePath());
                    if(appInfo != null) {
                        targetApplicationType = appInfo.getApplicationType();
                        targetDirectory = f;
                        break;
                    }
                }

                if(targetApplicationType == null) {
                    final NoraApplicationType t = selectApplicationType();
                    if(t == null) {return false;}

                    targetApplicationType = t;
                    targetDirectory = new File(baseDirectory, t.toString());
                }

            }else {
                // Directory known but type unknown: the type comes from the jars already in that
                // directory, or from the console menu when it holds none.
                final NoraApplicationInfo appInfo = detectInstalledApplicationType(targetDirectory.getAbsolutePath());
                if(appInfo != null)
                {
                    targetApplicationType = appInfo.getApplicationType();
                }else
                {
                    final NoraApplicationType t = selectApplicationType();
                    if(t == null) {return false;}

                    targetApplicationType = t;
                }
            }
        } else {
            // Both known: an existing install of a different type is refused, while a missing or
            // empty directory passes because detection returns null.
            final NoraApplicationInfo appInfo = detectInstalledApplicationType(targetDirectory.getAbsolutePath());
            if(appInfo != null && appInfo.getApplicationType() != targetApplicationType) {

                if(log.isErrorEnabled()) {
                    log.error("Could not match application type in target directory " + targetDirectory.getAbsolutePath());
                }

                return false;
            }
        }

        String applicationDownloadURL = null;
        String currentVersionFileName = null;

        // Stays 0 for a fresh install; updateInternal deletes the old jar only when this is
        // nonzero.
        int versionCompareResult = 0;

        // Detection runs again because the directory may have been chosen just above; null here
        // means a fresh install.
        final NoraApplicationInfo installedApplicationInfo = detectInstalledApplicationType(targetDirectory.getAbsolutePath());
        if(installedApplicationInfo != null) {
            if(installedApplicationInfo.getApplicationType() != targetApplicationType) {

                if(log.isErrorEnabled()) {
                    log.error("Could not match application type in target directory " + targetDirectory.getAbsolutePath());
                }

                return false;
            }

            if(log.isInfoEnabled()) {
                log.info("Installed application = " + installedApplicationInfo.getApplicationType());
            }

            // Gets the newest <type>_<version>.jar file name in the directory; null has already
            // been logged by the callee.
            currentVersionFileName =
                getCurrentVersionFileName(installedApplicationInfo.getApplicationType().toString(), targetDirectory.getAbsolutePath());

            if(currentVersionFileName == null) {return false;}

            if(log.isInfoEnabled()) {
                log.info("Current application file = " + currentVersionFileName);
            }

            final String newestReleaseFileURL =
                getNewestReleaseFileURL(
                    updateChannel,
                    installedApplicationInfo.getApplicationType().getLatestFileURL());

            if(newestReleaseFileURL == null) {
                if(log.isErrorEnabled()) {
                    log.error("Could not get application download url");
                }

                return false;
            }

            if(log.isTraceEnabled()) {
                log.trace("Compare " + newestReleaseFileURL + " vs " + currentVersionFileName);
            }

            // Positive when the release is newer than the installed jar. For example,
            // "App_1.2.9.jar" against ".../App_1.2.10.zip" compares padded keys ending in 09 and
            // 10, so the result is positive and the update proceeds. The result is 0 when either
            // string has no version, and negative when the installed jar is newer.
            versionCompareResult = versionComparator.compare(currentVersionFileName, newestReleaseFileURL);

            // Same or older release: returns success without installing unless forced. A forced
            // run continues with a result of 0, so updateInternal keeps the current jar file.
            if(versionCompareResult <= 0) {
                if(log.isInfoEnabled()) {
                    log.info(
                        "Not found new release for " + targetApplicationType + "..." +
                            "Current:" + getVersionString(currentVersionFileName) + "/" +
                            "Release:" + getVersionString(newestReleaseFileURL));
                }

                if(!isForceUpdate) {return true;}
            }

            targetApplicationType = installedApplicationInfo.getApplicationType();
            applicationDownloadURL = newestReleaseFileURL;

        }else {

            // A fresh install has no version to compare and always takes the channel's newest
            // release for the chosen type.
            applicationDownloadURL = getNewestReleaseFileURL(updateChannel, targetApplicationType.getLatestFileURL());
            if(applicationDownloadURL == null) {
                if(log.isErrorEnabled()) {
                    log.error("Could not get application download url");
                }

                return false;
            }
        }

        // Locals are copied into final variables so the anonymous Consumer can capture them.
        // Declining returns true, so a refusal is not reported as a failure.
        if(!isAssumeYes) {
            final String u = setupUserName;
            final NoraApplicationType app = targetApplicationType;
            final File td = targetDirectory;
            final File bd = baseDirectory;
            final String cv =
                (currentVersionFileName != null ? getVersionString(currentVersionFileName) : "");
            final String nv = getVersionString(applicationDownloadURL);

            if(!acceptContinueToUser(new Consumer<PrintStream>() {
                public void accept(PrintStream t) {
                    t.println("[Install Information]");
                    t.println("TargetApplication   : " + app);
                    t.println("TargetDirectory     : " + td.getAbsolutePath());
                    if(isDebug) {
                        t.println("BaseDirectory       : " + bd.getAbsolutePath());
                    }
                    if(SystemUtils.IS_OS_LINUX) {
                        t.println("SetupUsername       : " + u);
                    }
                    if(installedApplicationInfo != null) {
                        t.println("CurrentVersion      : " + cv);
                    }
                    t.println("NewReleaseVersion   : " + nv);
                    t.println("Channel             : " + updateChannel);
                }
                })) {
                return true;
            }
        }else {
            // With assume-yes nothing is asked; the same install information goes to the log
            // instead.
            if(log.isInfoEnabled()) {
                log.info(
                    "[Install Information]" + System.lineSeparator() +
                    (SystemUtils.IS_OS_LINUX ? "SetupUsername    : " + setupUserName + System.lineSeparator() : "") +
                    "TargetApplication : " + targetApplicationType + System.lineSeparator() +
                    "TargetDirectory   : " + targetDirectory.getAbsolutePath() + System.lineSeparator() +
                    (isDebug ? "BaseDirectory     : " + baseDirectory.getAbsolutePath() + System.lineSeparator() : "") +
                    (installedApplicationInfo != null && currentVersionFileName != null ? "CurrentVersion      : " + getVersionString(currentVersionFileName) + System.lineSeparator() : "") +
                    "NewReleaseVersion   : " + getVersionString(applicationDownloadURL) + System.lineSeparator() +
                    "Channel             : " + updateChannel);
            }
        }

        // A failing before_update script aborts before anything is stopped or replaced. A script
        // that does not exist counts as success.
        if(!executeUserScript(targetDirectory, "before_update")) {
            if(log.isErrorEnabled()) {
                log.error("Failed to execute user's script 'before_update'");
            }

            return false;
        }

        boolean updateResult = false;
        // after_update runs in the finally block, so it also runs after a failed update or an
        // exception.
        try {

            updateResult =
                updateInternal(
                    updaterTool,
                    targetApplicationType,
                    noraCertUrl,
                    applicationDownloadURL,
                    targetDirectory,
                    installedApplicationInfo,
                    currentVersionFileName,
                    versionCompareResult,
                    setupUserName,
                    updateChannel,
                    updateScheduleHours,
                    updateScheduleMinutes);

            if(!updateResult) {return false;}

        }finally {
            if(!executeUserScript(targetDirectory, "after_update")) {
                if(log.isErrorEnabled()) {
                    log.error("Failed to execute user's script 'after_update'");
                }

                // only after a good update, so a failed update keeps its result or exception
                if(updateResult) {return false;}
            }
        }

        if(log.isInfoEnabled()) {log.info("Install/Update complete for " + targetApplicationType + "@" + targetDirectory.getAbsolutePath());}

        // Reboot is requested only after a fully successful update, including the after_update
        // script.
        if(isRebootAfterUpdate) {
            updaterTool.reboot();
        }

        return true;
    }

    /**
     * Looks for before_update or after_update with the OS-specific extension in the target
     * directory. Windows runs it through cmd /c, Linux and macOS pass the absolute path to sh -c,
     * and other systems run the file directly. The result is whatever ProcessUtil.runProcess
     * reports, and an existing but unreadable script is a failure.
     */
    private static final boolean executeUserScript(
        final File targetDirectory,
        final String scriptName
    ) {
        final File updateScript = new File(targetDirectory, getScriptFullFileName(scriptName));

        if(!updateScript.exists()) {
            return true;
        }

        if(!updateScript.canRead()) {
            if(log.isErrorEnabled()) {
                log.error("Could not read user script " + updateScript.getAbsolutePath());
            }

            return false;
        }

        if(log.isInfoEnabled()) {
            log.info("Executing user's script..." + updateScript.getName());
        }

        boolean scriptResult = false;

        if(SystemUtils.IS_OS_WINDOWS) {
            scriptResult = ProcessUtil.runProcess("cmd", "/c", updateScript.getAbsolutePath());

        }else if(SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC) {
            scriptResult = ProcessUtil.runProcess("sh", "-c", updateScript.getAbsolutePath());

        }else {
            scriptResult = ProcessUtil.runProcess(updateScript.getAbsolutePath());
        }

        if(log.isInfoEnabled()) {
            log.info("User's script result " + (scriptResult ? "SUCCESS" : "FAILED"));
        }

        return scriptResult;
    }

    /**
     * Keeps the order stop, replace files, delete old jar, restart and configure. On Linux a
     * running systemd service is stopped and later restarted; otherwise java processes of the
     * application are killed. On Windows killed processes are restarted through start.bat, and on
     * other systems nothing is stopped or restarted.
     */
    private static final boolean updateInternal(
        final UpdaterTool updaterTool,
        final NoraApplicationType targetApplicationType,
        final URL noraCertUrl,
        final String applicationDownloadURL,
        final File targetDirectory,
        final NoraApplicationInfo installedApplicationInfo,
        final String currentVersionFileName,
        final int versionCompareResult,
        final String setupUserName,
        final NoraApplicationChannelType updateChannel,
        final int updateScheduleHours,
        final int updateScheduleMinutes
    ) {

        boolean isServiceMode = false;
        boolean isKilledProcess = false;

        if(SystemUtils.IS_OS_LINUX) {
            isServiceMode = updaterTool.isRunningService(targetApplicationType.toString());
            if(isServiceMode) {
                updaterTool.stopService(targetApplicationType.toString());
            }else {
                isKilledProcess = killProcess(updaterTool, targetApplicationType);
            }
        }else if(SystemUtils.IS_OS_WINDOWS) {
            isKilledProcess = killProcess(updaterTool, targetApplicationType);
        }

        final boolean updateResult =
            updateFiles(
                targetApplicationType,
                noraCertUrl,
                applicationDownloadURL,
                targetDirectory);
        // A failed download, check or copy returns here, before the old jar is removed and before
        // any restart or Linux setup.
        if(!updateResult) {return false;}

        // The old versioned jar is removed only when upgrading a detected install to a different
        // version. For example, App_1.2.9.jar is deleted after App_1.2.10.jar has been copied in.
        // It is kept when the compare result is 0.
        if(installedApplicationInfo != null &&
                currentVersionFileName != null &&
                versionCompareResult != 0) {

            final File oldApplicationFile = new File(targetDirectory, currentVersionFileName);
            if(oldApplicationFile.exists()) {
                oldApplicationFile.delete();
            }
        }

        if(SystemUtils.IS_OS_WINDOWS) {
             if(isKilledProcess)
             {
                 // The restart happens only when a running process was killed; it runs start.bat
                 // from the target directory through cmd start /wait.
                 updaterTool.execProcess(targetDirectory.getAbsolutePath(), "cmd", "/c", "start", "/wait", new File(targetDirectory, "start.bat").getAbsolutePath());
             }
        }else if(SystemUtils.IS_OS_LINUX) {
            // setupUserName serves as both user and group: a missing user is created together with
            // a group of the same name, then the whole target directory is recursively given to
            // that user and group.
            if(!updaterTool.isExistsUser(setupUserName)) {
                if(log.isInfoEnabled()) {
                    log.info("Setup user " + setupUserName + " is not found, create user and group name " + setupUserName);
                }
                updaterTool.addUserAndGroup(setupUserName);
            }

            updaterTool.changeFileOwner(setupUserName, setupUserName, targetDirectory.getAbsolutePath(), true);

            // Only top-level .sh files of the target directory are matched, and each gets mode 775
            // without recursion.
            final File[] shellScripts =
                targetDirectory.listFiles(new FileFilter() {
                    public boolean accept(File f) {return f.isFile() && f.getName().endsWith(".sh");}
                });
            for(final File shellScript : shellScripts) {
                updaterTool.changeFileMode(775, shellScript.getAbsolutePath(), false);
            }

            // The log directory gets 777 recursively, but only when it already exists and is
            // writable.
            final File logDirectory = new File(targetDirectory, "log");
            if(logDirectory.exists() && logDirectory.canWrite()) {
                updaterTool.changeFileMode(777, logDirectory.getAbsolutePath(), true);
            }

            // The systemd configuration is reloaded only after a unit file was written; a missing
            // template or unwritable unit directory only logs a warning and the update still
            // succeeds.
            if(setupService(targetApplicationType, targetDirectory, setupUserName, setupUserName, new File("/etc/systemd/system"))) {
                updaterTool.reloadServiceEnvironment();
            }else {
                if(log.isWarnEnabled()) {
                    log.warn("Failed setup systemd unit");
                }
            }

            // Only a service that was running before is started again; a plain process killed on
            // Linux is not restarted, and the user is told to start it manually.
            if(isServiceMode) {
                if(log.isInfoEnabled()) {log.info("Starting service...");}
                updaterTool.startService(targetApplicationType.toString());

            }else {
                if(isKilledProcess) {
                    if(log.isInfoEnabled()) {log.info("Restart function is not supported on this environment, please start it manually");}
                }
            }

            if(log.isInfoEnabled()) {log.info("Setup daily cron schedule...");}
            // A cron setup failure is only a warning and does not change the result.
            if(!setupCron(targetApplicationType, targetDirectory, setupUserName, updateChannel, updateScheduleHours, updateScheduleMinutes)) {
                if(log.isWarnEnabled()) {log.warn("Failed daily cron schedule for updater");}
            }
        }

        return true;
    }

    /**
     * Writes a daily root cron entry that reruns the updater jar from the target directory with
     * the same user, lower-cased channel, type and directory, plus -y so it never prompts. A
     * negative hour becomes a random 1 to 5 and a negative minute a random 0 to 59. It returns
     * false without writing when /etc/cron.d is missing or unwritable or the updater jar is
     * absent, thanks to the short-circuit &&.
     */
    private static final boolean setupCron(
        final NoraApplicationType targetApplicationType,
        final File targetDirectory,
        final String setupUserName,
        final NoraApplicationChannelType updateChannel,
        final int updateScheduleHours,
        final int updateScheduleMinutes
    ) {

        final File crondDirectory = new File("/etc/cron.d/");
        final Random rand = new Random();
        final String updateHours =
            (updateScheduleHours >= 0 ? String.valueOf(updateScheduleHours) : String.valueOf(rand.nextInt(5) + 1));
        final String updateMinutes =
            (updateScheduleMinutes >= 0 ? String.valueOf(updateScheduleMinutes) : String.valueOf(rand.nextInt(60)));

        final File updaterFile = new File(targetDirectory, "NoraUpdater.jar");
        return
            crondDirectory.exists() && crondDirectory.canWrite() &&
            updaterFile.exists() &&
            Cron.addCronEntry(
                targetApplicationType,
                updateMinutes,
                updateHours,
                "*",
                "*",
                "*",
                "root",
                "java -jar \"" + updaterFile.getAbsolutePath() + "\" " +
                "-u " + setupUserName + " " +
                "-c " + updateChannel.toString().toLowerCase() + " " +
                "-t " + targetApplicationType.toString() + " " +
                "-d \"" + targetDirectory.getAbsolutePath() + "\"" +
                (updateScheduleHours >= 0 && updateScheduleMinutes >= 0 ?
                " -s \"" + String.format("%02d:%02d", updateScheduleHours, updateScheduleMinutes) + "\"" :
                "") +
                " -y",
                crondDirectory);
    }

    /**
     * Copies the template support/<type>.service from the target directory into
     * systemdUnitDirectory as <type>.service, overwriting any existing unit. Each User=... and
     * Group=... value up to the next whitespace is replaced, so "User=root" becomes "User=" plus
     * execUsername. Lines are rejoined with the system line separator, and any read or write error
     * returns false.
     */
    private static final boolean setupService(
        final NoraApplicationType appType,
        final File targetDirectory,
        final String execUsername,
        final String execGroupname,
        final File systemdUnitDirectory
    ) {

        final File serviceFile = new File(targetDirectory, "support" + File.separator + appType.toString() + ".service");
        if(!serviceFile.isFile() || !serviceFile.exists() || !serviceFile.canRead()) {
            return false;
        }

        if(!systemdUnitDirectory.isDirectory() || !systemdUnitDirectory.canWrite()) {
            return false;
        }

        final StringBuilder sb = new StringBuilder();

        try(BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(serviceFile), StandardCharsets.UTF_8)
                )){

            String readLine = null;

            while((readLine = reader.readLine()) != null) {
                sb.append(readLine);
                sb.append(System.lineSeparator());
            }

        } catch (IOException ex) {
            if(log.isErrorEnabled()) {log.error("Could not read " + serviceFile.getAbsolutePath());}
            return false;
        }
        final String serviceUnit = sb.toString().replaceAll("User=\\S*", "User=" + execUsername).replaceAll("Group=\\S*", "Group=" + execGroupname);

        final File appUnitFile = new File(systemdUnitDirectory, appType.toString() + ".service");
        if(log.isInfoEnabled()) {log.info("Setup systemd unit file..." + appUnitFile.getAbsolutePath());}

        try(final BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(
                    new FileOutputStream(appUnitFile), StandardCharsets.UTF_8))) {

            writer.append(serviceUnit);
            writer.flush();

        } catch (IOException ex) {
            if(log.isErrorEnabled()) {log.error("Could not write " + appUnitFile.getAbsolutePath());}
            return false;
        }

        return true;
    }

    /**
     * Matches processes whose name is exactly "java" and whose command line contains the type's
     * main class name, and kills every match. The return value tells whether any process matched,
     * not whether each kill succeeded.
     */
    private static final boolean killProcess(final UpdaterTool tool, final NoraApplicationType applicationType) {

        if(log.isInfoEnabled()) {log.info("Seaching process " + applicationType + "...");}

        final List<ProcessInfo> processes =
            Stream.of(tool.getProcessList())
                .filter(new Predicate<ProcessInfo>() {
                    public boolean test(ProcessInfo i) {
                        final String processName = i.getName();
                        final String command = i.getCommand();

                        if(log.isTraceEnabled()) {
                            log.trace("Process:" + processName + " " + command);
                        }

                        return
                            "java".equals(processName) &&
                            command.contains(applicationType.getMainClassName());
                    }
                })
                .toList();

        if(!processes.isEmpty()) {
            for(final ProcessInfo process : processes) {

                if(log.isInfoEnabled()) {
                    log.info("Killing process ID = " + process.getPid() + "(" + process.getName() + " " + process.getCommand()+ ")");
                }

                tool.killProcess(process.getPid());
            }

        }else {
            if(log.isInfoEnabled()) {log.info(applicationType + " process is not found.");}
        }

        return !processes.isEmpty();
    }

    /**
     * Extracts the release zip into <java.io.tmpdir>/<type>_<random UUID>, so concurrent runs do
     * not share a directory. The signature check happens before the target is touched. The copy
     * overlays the target: files are replaced and unrelated files remain. The finally block
     * removes the temporary directory on every return path, including failures.
     */
    private static final boolean updateFiles(
        final NoraApplicationType targetApplicationType,
        final URL noraCertUrl,
        final String targetUrl,
        final File targetDirectory
    ) {

        if(log.isInfoEnabled()) {log.info("Downloading software file..." + targetUrl);}

        final String tempDirectoryName =
            targetApplicationType.toString() + "_" + UUID.randomUUID().toString();
        String tempDirectoryPath = System.getProperty("java.io.tmpdir");

        // Some platforms end java.io.tmpdir with a separator and others do not; this check keeps
        // exactly one separator before the directory name.
        if(tempDirectoryPath.endsWith(File.separator)) {
            tempDirectoryPath += tempDirectoryName;
        }else {
            tempDirectoryPath += File.separator + tempDirectoryName;
        }

        final File tempDirectory = new File(tempDirectoryPath);
        try {

            tempDirectory.mkdir();

            if(log.isInfoEnabled()) {
                log.info("Extract application files...");
            }

            final ZipExtractor extractor = new ZipExtractor();
            URL url = null;

            try {
                url = new URL(targetUrl);

                if(!extractor.extract(url, tempDirectory)) {
                    if(log.isErrorEnabled()) {log.error("Application zip file extract error");}
                    return false;
                }

            } catch (MalformedURLException ex) {
                if(log.isErrorEnabled()) {log.error("Illegal target URL = " + targetUrl);}
                return false;
            }

            File copySourceDirectory = tempDirectory;

            // A zip that wraps its files in a top-level folder named exactly like the type is
            // copied from that folder; otherwise the temporary root itself is the copy source.
            final File[] applicationDirectories =
                tempDirectory.listFiles(new FileFilter() {
                    public boolean accept(File f) {
                        return f.isDirectory() && targetApplicationType.toString().equals(f.getName());
                    }
                });
            if(applicationDirectories.length >= 1) {
                copySourceDirectory = applicationDirectories[0];
            }

            if(log.isInfoEnabled()) {
                log.info("Checking application certification...");
            }

            if(!isJarSigned(targetApplicationType, noraCertUrl, copySourceDirectory)) {
                if(log.isErrorEnabled()) {
                    log.error("Application certification error");
                }

                return false;
            }

            if(log.isInfoEnabled()) {
                log.info("Application certification OK !");
            }

            if(!targetDirectory.exists() && !targetDirectory.mkdirs()) {
                if(log.isErrorEnabled()) {
                    log.error("Could not create target directory " + targetDirectory.getAbsolutePath());
                }

                return false;
            }

            if(log.isInfoEnabled()) {
                log.info("Copy application files...");
            }

            return copyDirectoryAndFiles(copySourceDirectory, targetDirectory);

        }finally {

            if(tempDirectory.exists()) {
                deleteDirectoryAndChilds(tempDirectory);
            }
        }
    }

    /**
     * Every top-level jar whose name starts with the type name must verify against the certificate
     * at noraCertUrl. A missing or unreadable directory, or one holding no such jar, returns
     * false, so a release without an application jar is rejected.
     */
    private static final boolean isJarSigned(
        final NoraApplicationType targetApplicationType,
        final URL noraCertUrl,
        final File targetDirectory
    ) {

        if(!targetDirectory.exists() || !targetDirectory.isDirectory() || !targetDirectory.canRead()) {
            return false;
        }

        final File[] targets = targetDirectory.listFiles(
            new FileFilter() {
                public boolean accept(File f) {
                    return
                        f.isFile() &&
                        f.getName().startsWith(targetApplicationType.toString()) &&
                        f.getName().endsWith(".jar");
                }
            });

        if(targets == null || targets.length <= 0){
            return false;
        }

        return Stream.of(targets).allMatch(new Predicate<File>() {
            public boolean test(File f) {
                return JarVerifier.verify(noraCertUrl, f);
            }
        });
    }

    /**
     * Deletes depth first and stops at the first file that cannot be deleted. The result tells
     * whether the directory itself was removed.
     */
    private static final boolean deleteDirectoryAndChilds (
        final File targetDirectory
    ) {

        final File[] childs = targetDirectory.listFiles();
        for(final File child : childs) {
            if(child.isDirectory()) {
                deleteDirectoryAndChilds(child);
            }else {
                if(!child.delete()) {
                    return false;
                }
            }
        }

        return targetDirectory.delete();
    }

    /**
     * Recursively overlays source onto destination, creating subdirectories with mkdir (an
     * existing one is simply reused) and copying files with REPLACE_EXISTING. The first failed
     * file copy returns false and leaves the files copied so far in place.
     */
    private static final boolean copyDirectoryAndFiles(
        final File source,
        final File destination
    ) {

        final File[] srcs = source.listFiles();

        for(final File src : srcs) {
            final File dst = new File(destination, src.getName());

            if(src.isDirectory()) {
                dst.mkdir();

                if(!copyDirectoryAndFiles(src, dst)) {
                    return false;
                }
            }else {

                final Path s = Paths.get(src.getAbsolutePath());
                final Path d = Paths.get(dst.getAbsolutePath());

                try {
                    Files.copy(s, d, StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException ex) {

                    if(log.isErrorEnabled()) {
                        log.error("Could not copy file " + src.getName(), ex);
                    }

                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads JSON shaped as {"releases":[{"channel":...,"url":...},...]} from url and returns the
     * url of the first entry whose channel equals updateChannel. A missing channel, bad JSON,
     * malformed URL or I/O error is logged and gives null, which callers treat as failure.
     */
    private static final String getNewestReleaseFileURL(final NoraApplicationChannelType updateChannel, final String url)
    {
        try(
            final BufferedReader reader =
                new BufferedReader(new InputStreamReader(new URL(url).openStream()));
        ){

            final Gson gson = new GsonBuilder()
                .registerTypeAdapter(ChannelInformation.class, channelInformationDeserializer)
                .create();

            final NewestReleaseInformation releaseInfo = gson.fromJson(reader, NewestReleaseInformation.class);

            for(final ChannelInformation channelInfo : releaseInfo.getReleases()) {

                if(updateChannel == channelInfo.getChannel()) {
                    return channelInfo.getUrl();
                }
            }

            if(log.isErrorEnabled()) {
                log.error("Could not found update channel " + updateChannel);
            }

        } catch(JsonSyntaxException ex) {
            if(log.isErrorEnabled()) {
                log.error("Illegal release file format " + url, ex);
            }
        } catch (MalformedURLException ex) {
            if(log.isErrorEnabled()) {
                log.error("Illegal target URL " + url, ex);
            }
        } catch (IOException ex) {
            if(log.isErrorEnabled()) {
                log.error("Could not get newest release file information", ex);
            }
        }

        return null;
    }

    /**
     * Gson target for the release file; only the releases list is read.
     */
    @AllArgsConstructor
    private static class NewestReleaseInformation {

        @Getter @Setter
        private List<ChannelInformation> releases;

    }

    /**
     * One channel entry of the release file, built by channelInformationDeserializer rather than
     * by Gson's field mapping.
     */
    @AllArgsConstructor
    private static class ChannelInformation {
        @Getter @Setter
        private NoraApplicationChannelType channel;

        @Getter @Setter
        private String url;
    }

    /**
     * Maps the "channel" text to a channel type through getTypeByTypeNameIgnoreCase, so case does
     * not matter; a missing channel element is looked up as an empty string. The "url" text is
     * taken as given.
     */
    static final JsonDeserializer<ChannelInformation> channelInformationDeserializer =
        new JsonDeserializer<Updater.ChannelInformation>() {
            public ChannelInformation deserialize(
                    JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {

                final JsonObject obj = json.getAsJsonObject();

                final JsonElement channelElement = obj.get("channel");
                final NoraApplicationChannelType channel =
                        NoraApplicationChannelType.getTypeByTypeNameIgnoreCase(channelElement != null ? channelElement.getAsString() : "");

                final JsonElement urlElement = obj.get("url");
                final String url = urlElement.getAsString();

                return new ChannelInformation(channel, url);
            }
    };

    /**
     * Lists the files named <applicationName>_<version>.jar in the directory and returns the
     * newest. For example, with App_1.2.9.jar and App_1.2.10.jar present, sorting by
     * versionComparator puts 1.2.10 first. A path that is not a directory, or no matching file,
     * logs an error and returns null.
     */
    private static final String getCurrentVersionFileName(final String applicationName, final String targetDirectoryPath)
    {
        final Pattern filenamePattern =
            Pattern.compile(
                "^" + applicationName + "_" + versionRegex +
                "\\.jar$");

        final File currentDir = new File(targetDirectoryPath);
        if(!currentDir.isDirectory()) {
            if(log.isErrorEnabled()) {
                log.error("Target directory is not directory = " + targetDirectoryPath);
            }

            return null;
        }

        final String[] searchResults =
            currentDir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {

                    final Matcher m = filenamePattern.matcher(name);

                    return m.matches();
                }
            });

        if(searchResults.length <= 0) {
            if(log.isErrorEnabled()) {
                log.error("Could not detect " + applicationName + " file in " + targetDirectoryPath + ".");
            }

            return null;
        }

        final Optional<String> newestFileName =
            (searchResults.length >= 1 ?
                Stream.of(searchResults)
                    .sorted(versionComparator)
                    .findFirst() :
                Optional.of(searchResults[0]));

        return newestFileName.get();
    }

    /**
     * Three dot-separated numbers plus at most one following character form the "version" group,
     * optionally followed by -PR or -dev and a number captured as "rcversion". The same text is
     * embedded in the file name pattern above and compiled alone for version lookups.
     */
    private static final String versionRegex =
        "(?<version>[0-9]+\\.[0-9]+\\.[0-9]+.{0,1})(\\-(PR|dev)(?<rcversion>[0-9]{1,})){0,1}";
    private static final Pattern versionPattern = Pattern.compile(versionRegex);

    /**
     * Takes each string's first version match; if either has none, the two count as equal (0).
     * Each key is the padded version plus the rcversion as five digits when captured, or 99999
     * otherwise. The result is o2's key compared with o1's, so it is positive when o2 is newer and
     * sorting puts the newest first. An rcversion too large for int falls back to 0.
     */
    private static final Comparator<String> versionComparator =
        new Comparator<String>() {
            public int compare(String o1, String o2) {

                final Matcher m1 = versionPattern.matcher(o1);
                final Matcher m2 = versionPattern.matcher(o2);

                if(!m1.find() || !(m1.groupCount() >= 3)) {
                    return 0;
                }

                if(!m2.find() || !(m2.groupCount() >= 3)) {
                    return 0;
                }

                String v1Version = padVersionNumbers(m1.group("version"));
                final String vs1 = m1.group("rcversion");
                if(vs1 != null) {
                    int v = 0;
                    try {
                        v = Integer.valueOf(vs1);
                    }catch(NumberFormatException e) {
                    }

                    v1Version += String.format("%05d", v);

                }else {
                    v1Version += "99999";
                }

                String v2Version = padVersionNumbers(m2.group("version"));
                final String vs2 = m2.group("rcversion");
                if(vs2 != null) {
                    int v = 0;
                    try {
                        v = Integer.valueOf(vs2);
                    }catch(NumberFormatException e) {
                    }

                    v2Version += String.format("%05d", v);

                }else {
                    v2Version += "99999";
                }

                return v2Version.compareTo(v1Version);
            }
        };

    /**
     * Pads each number of the version to ten digits, so that versions compare as strings in
     * numeric order (1.2.10 after 1.2.9).
     */
    private static final String padVersionNumbers(final String version) {
        final Matcher m = Pattern.compile("[0-9]+").matcher(version);
        final StringBuffer sb = new StringBuffer();
        while(m.find()) {
            // For example, "1.2.10" becomes "0000000001.0000000002.0000000010".
            m.appendReplacement(sb, String.format("%10s", m.group()).replace(' ', '0'));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /**
     * The outer loop follows the enum's declaration order, so when jars of several types share the
     * directory, the earliest declared type wins. Matching is a name prefix plus .jar, and the
     * first such file is reported. A missing, unreadable or non-directory path, or no match, gives
     * null.
     */
    private static final NoraApplicationInfo detectInstalledApplicationType(final String targetDirectory)
    {
        final File targetDir = new File(targetDirectory);

        if(!targetDir.exists() || !targetDir.isDirectory() || !targetDir.canRead()) {
            return null;
        }

        final File[] targetDirFiles = targetDir.listFiles();
        if(targetDirFiles == null) {return null;}

        for(final NoraApplicationType t : NoraApplicationType.values()) {
            for(final File targetFile : targetDirFiles) {

                if(targetFile.getName() != null &&
                    targetFile.getName().startsWith(t.toString()) &&
                    targetFile.getName().endsWith(".jar")){

                    return new NoraApplicationInfo(targetFile, targetFile.getName(), t);
                }
            }
        }

        return null;
    }

    /**
     * Returns the whole first version match, including the optional following character. For
     * example, ".../App_1.2.10.zip" gives "1.2.10.". Returns null when no version is found.
     */
    private static final String getVersionString(final String path)
    {
        final Matcher m = versionPattern.matcher(path);

        if(!m.find()){return null;}

        return m.group();
    }

    /**
     * Prints a 1-based menu in enum order and reads System.in byte by byte until a valid choice
     * ends with Enter. Each digit overwrites the previous one, so only the last digit before Enter
     * counts: typing 12 selects 2. An invalid number asks again, and end of input or an I/O error
     * returns null, which update treats as failure.
     */
    private static final NoraApplicationType selectApplicationType()
    {
        NoraApplicationType result = null;

        try {
            System.out.println("Installed application not found, Witch one do you want to install?");

            int i = 0;
            for(final NoraApplicationType t : NoraApplicationType.values()) {
                System.out.println("  " + String.valueOf(i + 1) + " : " + t);
                i++;
            }

            // System.in itself, not a reader that buffers ahead, so the next prompt gets its answer
            final InputStream reader = System.in;

            boolean selectComplete = false;

            do {
                System.out.println("Please select [1 - " + String.valueOf(i) + "] : ");

                int selectedNumber = -1;
                int readChar = -1;

                while((readChar = reader.read()) >= 0) {

                    if(readChar == 0xA) { // Enter
                        if(selectedNumber > 0 && selectedNumber <= i) {
                            selectComplete = true;
                            result = NoraApplicationType.values()[selectedNumber - 1];
                        }else {
                            System.out.println("Illegal select number = " + String.valueOf(selectedNumber));
                        }

                        break;
                    }else if(0x30 <= readChar && readChar <= 0x39) { // 0 - 9 (0x30 - 0x39)
                        // Other bytes, such as the carriage return before a Windows line feed, are
                        // ignored and leave the number unchanged.
                        selectedNumber = readChar - 0x30;
                    }
                }
                if(readChar < 0) {break;} // end of input, nothing selected

            }while(!selectComplete);

        } catch (IOException ex) {
            if(log.isErrorEnabled()) {log.error("Application select error", ex);}
        }

        return result;
    }

    /**
     * Prints the install information, then reads one line from System.in. Any y or Y anywhere on
     * the line counts as yes, so "nay" is accepted and a bare Enter means no. End of input before
     * Enter, or an I/O error, returns false.
     */
    private static final boolean acceptContinueToUser(final Consumer<PrintStream> queryMessage)
    {
        queryMessage.accept(System.out);

        final InputStream reader = System.in;

        boolean selectY = false;
        boolean selectComplete = false;

        try {

            do {
                System.out.println("do you continue? [y or n] : ");

                int readChar = -1;

                while((readChar = reader.read()) >= 0) {

                    if(readChar == 0xA) { // Enter
                        selectComplete = true;
                        break;

                    }else if((0x79 == readChar) || (0x59 == readChar)){ // y(0x79), Y(0x59)
                        selectY = true;
                    }
                }
                if(readChar < 0) {return false;} // end of input before Enter

            }while(!selectComplete);

        } catch (IOException ex) {
            if(log.isErrorEnabled()) {log.error("Continue select error", ex);}
            return false;
        }

        return selectY;
    }

    /**
     * Appends the script extension for the current OS: scpt on macOS, bat on Windows, sh on Linux.
     * Any other OS gets an empty extension, leaving a trailing dot such as "before_update.".
     */
    private static final String getScriptFullFileName(final String fileNameWithoutExtension) {

        final String extension;

        if(SystemUtils.IS_OS_MAC) {
            extension = "scpt";
        }else if(SystemUtils.IS_OS_WINDOWS) {
            extension = "bat";
        }else if(SystemUtils.IS_OS_LINUX) {
            extension = "sh";
        }else {
            extension = "";
        }

        return fileNameWithoutExtension + "." + extension;
    }

    private static final Logger log = LoggerFactory.getLogger(Updater.class);

    /**
     * Setup user used when update receives a null or empty user name.
     */
    private static final String userNameDefault = "nora";

    /**
     * Read once at class load; update uses it as the base directory on Windows when no target path
     * is given.
     */
    private static final String baseDirectoryWindows = System.getProperty("user.home");
    /**
     * Linux counterpart of the Windows base directory, giving /opt with the platform separator.
     */
    private static final String baseDirectoryLinux = File.separator + "opt";
}
