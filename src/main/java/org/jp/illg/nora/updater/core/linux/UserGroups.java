/*
 * Looks up numeric user and group IDs by running id -u or id -g and taking the first output line
 * made only of digits. A result of -1 means no match, an unparsable answer or an ID beyond int
 * range. The existence checks build on that lookup, and addUserAndGroup runs useradd.
 */
package org.jp.illg.nora.updater.core.linux;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.jp.illg.nora.updater.core.CommandCore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroups extends CommandCore{

    private static final Logger log = LoggerFactory.getLogger(UserGroups.class);

    private static final Pattern idPattern;

    static {
        // MULTILINE lets ^ and $ match at each line, so a purely numeric line is found among other
        // output lines.
        idPattern = Pattern.compile("^([0-9]+)$", Pattern.MULTILINE);
    }

    private UserGroups() {
        /*NOP*/
    }

    public static final boolean isExistsUser(@NonNull String userName) {
        // Uses >= 0 so that ID 0, the root account, counts as existing.
        return UserGroups.getUserID(userName) >= 0;
    }

    public static final boolean isExistsGroup(@NonNull String groupName) {
        return UserGroups.getGroupID(groupName) >= 0;
    }

    public static final boolean addUserAndGroup(@NonNull String userName) {
        // The -m option has useradd create the user's home directory.
        return  UserGroups.runProcess("useradd", "-m", userName);
    }

    public static final int getUserID(@NonNull String userName) {
        return UserGroups.getUserGroupID(false, userName);
    }

    public static final int getGroupID(@NonNull String groupName) {
        return UserGroups.getUserGroupID(true, groupName);
    }

    /**
     * With no name given, id reports the user or group of the running process. isGroup picks -g
     * over -u.
     */
    public static final int getCurrentUserGroupID(boolean isGroup) {
        String result = UserGroups.execProcess("id", (isGroup ? "-g" : "-u"));

        Matcher m = idPattern.matcher(result);
        if(m.find() && m.groupCount() >= 1) {

            int id = -1;
            try {
                id = Integer.valueOf(m.group(1));
            } catch (NumberFormatException ex) {
               if(log.isDebugEnabled()) {
                   log.debug("Could not convert user/group id", ex);
               }
            }
            return id;
        }

        return -1;
    }

    private static final int getUserGroupID(boolean isGroup, String targetName) {
        String result = UserGroups.execProcess("id", (isGroup ? "-g" : "-u"), targetName);

        Matcher m = idPattern.matcher(result);
        if(m.find() && m.groupCount() >= 1) {
            int id = -1;
            try {
                id = Integer.valueOf(m.group(1));
            } catch (NumberFormatException ex) {
               if(log.isDebugEnabled()) {
                   log.debug("Could not convert user/group id", ex);
               }
            }
            return id;
        }

        return -1;
    }
}
