/*
 * Wraps systemctl for single units. The query methods run systemctl status on the unit and pull
 * four fields out of its text with regular expressions: unit name, load state, active state and
 * main PID. They then judge the unit from those fields. The action methods pass start, stop,
 * enable, disable or daemon-reload straight through and return runProcess's boolean. Callers pass
 * the bare unit name, and each method appends .service itself.
 */
package org.jp.illg.nora.updater.core.linux;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NonNull;

import org.jp.illg.nora.updater.core.CommandCore;

public class Service extends CommandCore{

    private static final Pattern serviceNamePattern;
    private static final Pattern loadStatusPattern;
    private static final Pattern activeStatusPattern;
    private static final  Pattern mainPIDPattern;

    static {
        // Takes the non-blank run just before the first ".service -". For a header such as "●
        // nora.service - Nora" the group is "nora".
        serviceNamePattern = Pattern.compile("(?<SERVICENAME>\\S*)\\.service\\s\\-",
                    Pattern.MULTILINE);

        loadStatusPattern = Pattern.compile("Loaded\\:\\s(?<LOADSTATUS>\\S*)",
                Pattern.MULTILINE);

        activeStatusPattern = Pattern.compile("Active\\:\\s(?<ACTIVESTATUS>\\S*)",
                Pattern.MULTILINE);

        // For "Main PID: 1234 (java)" the group is "1234", because the value stops at the first
        // whitespace.
        mainPIDPattern = Pattern.compile("Main\\sPID\\:\\s(?<MAINPID>\\S*)",
                    Pattern.MULTILINE);
    }

    private Service() {
        /*NOP*/
    }

    /**
     * True only when the parsed unit name matches, the unit is "loaded", it is "active" and a
     * positive main PID was reported; a stopped unit still reports its last main PID.
     */
    public static final boolean isRunningService(@NonNull String serviceName) {

        ServiceStatus status =
                parseStatus(execProcess("systemctl", "status", serviceName + ".service"));

        return status.getServiceName().equalsIgnoreCase(serviceName) &&
                "loaded".equalsIgnoreCase(status.getLoadStatus()) &&
                "active".equalsIgnoreCase(status.getActiveStatus()) &&
                status.getMainPID() > 0;
    }

    /**
     * A unit counts as existing when the header names it and its load state is "loaded", whether
     * or not it is running. An unknown unit shows another load state or no header, so this returns
     * false.
     */
    public static final boolean isExistsService(@NonNull String serviceName) {
        ServiceStatus status =
                parseStatus(execProcess("systemctl", "status", serviceName + ".service"));

        return status.getServiceName().equalsIgnoreCase(serviceName) &&
                "loaded".equalsIgnoreCase(status.getLoadStatus());
    }

    public static final boolean startService(@NonNull String serviceName) {
        return runProcess("systemctl", "start", serviceName + ".service");
    }

    public static final boolean stopService(@NonNull String serviceName) {
        return runProcess("systemctl", "stop", serviceName + ".service");
    }

    public static final boolean enableService(@NonNull String serviceName) {
        return runProcess("systemctl", "enable", serviceName + ".service");
    }

    public static final boolean disableService(@NonNull String serviceName) {
        return runProcess("systemctl", "disable", serviceName + ".service");
    }

    /**
     * Makes systemd reread unit files after one is added or changed.
     */
    public static final boolean reloadServiceDaemon() {
        return runProcess("systemctl", "daemon-reload");
    }

    /**
     * Each field is searched on its own. A missing field becomes an empty string, and a missing or
     * non-numeric main PID stays -1, so odd output just fails the callers' checks.
     */
    private static final ServiceStatus parseStatus(final String status) {

        Matcher serviceNameMatcher =
                serviceNamePattern.matcher(status);
        String serviceName =
                serviceNameMatcher.find() ? serviceNameMatcher.group("SERVICENAME") : "";

        Matcher loadStatusMatcher =
                loadStatusPattern.matcher(status);
        String loadStatus =
                loadStatusMatcher.find() ? loadStatusMatcher.group("LOADSTATUS") : "";

        Matcher activeStatusMatcher =
                activeStatusPattern.matcher(status);
        String activeStatus =
                activeStatusMatcher.find() ? activeStatusMatcher.group("ACTIVESTATUS") : "";

        Matcher mainPIDMatcher =
                mainPIDPattern.matcher(status);
        String mainPIDString =
                mainPIDMatcher.find() ? mainPIDMatcher.group("MAINPID") : "";

        int mainPID = -1;
        if(!"".equals(mainPIDString)) {
            try {
                // A value too large for an int also throws NumberFormatException and leaves -1.
                mainPID = Integer.valueOf(mainPIDString);
            }catch(NumberFormatException ex) {}
        }

        return new ServiceStatus(serviceName, loadStatus, activeStatus,mainPID);
    }

    /**
     * Snapshot of one status call, built only by parseStatus.
     */
    @AllArgsConstructor
    @Data
    private static class ServiceStatus{
        private String serviceName;
        private String loadStatus;
        private String activeStatus;
        private int mainPID;
    }
}
