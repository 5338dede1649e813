/*
 * Lists Windows processes by running PowerShell's Get-WmiObject win32_process and folding its "Key
 * : Value" text into one Properties object per process. It also kills a process by PID with
 * taskkill.
 */
package org.jp.illg.nora.updater.core.windows;

import com.annimon.stream.function.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jp.illg.nora.updater.core.CommandCore;

public class ProcessUtil extends CommandCore{

    private static Pattern win32ProcessListLinePattern;
    private static Pattern win32ProcessListBreakPattern;

    static {
        win32ProcessListLinePattern = Pattern.compile("^(?<key>\\S+)\\s*\\:\\s*(?<value>.*)$");
        win32ProcessListBreakPattern = Pattern.compile("\\s*");
    }

    private ProcessUtil() {
        /*NOP*/
    }

    public static final List<Properties> getProcessList() {
        final List<Properties> result = new ArrayList<>();

        // State kept across lines: buffer holds the current logical line, prop the process being
        // filled, and registered whether prop is already in result, so each process is added once,
        // on its first key.
        final Consumer<String> runner = new Consumer<String>() {

            String buffer = "";
            boolean registered = false;

            Properties prop = new Properties();

            @Override
            public void accept(String readLine) {

                // A continuation line is trimmed and appended with no separator. For example,
                // "CommandLine : java -jar" followed by "   app.jar" becomes "CommandLine : java
                // -jarapp.jar".
                if(readLine.startsWith(" ")) {
                    buffer += readLine.trim();
                    return;
                }

                Matcher m = win32ProcessListLinePattern.matcher(buffer);
                if(m.matches() && m.groupCount() >= 2) {
                    String key = m.group("key");
                    if(key == null || "".equals(key)) {
                        buffer = "";
                        return;
                    }

                    String value = m.group("value");
                    prop.setProperty(key, value != null ? value : "");

                    if(!registered) {
                        result.add(prop);
                        registered = true;
                    }

                    buffer = "";
                }

                // A blank or whitespace-only line ends a process block. It is checked after the
                // buffered line is stored, so the block's last property lands in the old
                // Properties object.
                if(win32ProcessListBreakPattern.matcher(readLine).matches()) {
                    prop = new Properties();
                    registered = false;
                }else {
                    buffer = readLine;
                }
            }
        };

        // If runProcess reports failure, any entries already collected are dropped and an empty
        // list is returned.
        return
            runProcess(
                runner,
                "powershell", "Get-WmiObject", "win32_process"
            ) ?
            result : Collections.emptyList();
    }

    public static boolean killTargetPID(long targetPID) {

        if(targetPID < 0) {throw new IllegalArgumentException();}

        // /F makes taskkill end the process forcibly.
        return ProcessUtil.runProcess("taskkill", "/pid", String.valueOf(targetPID), "/F");
    }

}
