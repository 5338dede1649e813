/*
 * Command-line entry of the updater. run parses the options with commons-cli and checks the
 * application type, the channel and the HH:MM schedule. It then passes them, with the URL of the
 * release certificate, to Updater.update and turns the boolean result into exit code 0 or 1. An
 * option error prints its reason and the usage on standard error and returns 1 without calling
 * Updater, while -h prints the usage and returns 0. main only exits with what run returns, so
 * tests can call run directly.
 */
package org.jp.illg.nora.updater;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.jp.illg.nora.updater.core.Updater;
import org.jp.illg.nora.updater.model.NoraApplicationChannelType;
import org.jp.illg.nora.updater.model.NoraApplicationType;

public class NoraUpdater {

    /**
     * The certificate that every application jar of a release must be signed with.
     */
    private static final String noraCertResource = "/nora-release-cert.pem";

    /**
     * Each part takes one or two digits, so "4:5" and "04:30" both match. Ranges are checked in
     * run rather than here: "24:00" matches but is then refused because the hours exceed 23.
     */
    private static final Pattern schedulePattern = Pattern.compile("^([0-9]{1,2}):([0-9]{1,2})$");

    private NoraUpdater() {}

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Parses the options and runs the update; the exit code, 0 on success and 1 otherwise.
     */
    static int run(String... args) {
        // -t, -d, -u, -c and -s take a value, while -y, -f, -r, --debug and -h are flags. --debug
        // has no short name, so it is looked up as "debug".
        final Options options = new Options();
        options.addOption("t", "type", true, "application type (" + typeNames() + ")");
        options.addOption("d", "directory", true, "target directory");
        options.addOption("u", "user", true, "setup user name (linux)");
        options.addOption("c", "channel", true, "update channel (stable, alpha, beta, debug), default stable");
        options.addOption("s", "schedule", true, "daily update time HH:MM (linux cron)");
        options.addOption("y", "yes", false, "assume yes");
        options.addOption("f", "force", false, "force update");
        options.addOption("r", "reboot", false, "reboot after update");
        options.addOption(null, "debug", false, "debug mode");
        options.addOption("h", "help", false, "print this usage");

        final CommandLine cmd;
        try {
            // A ParseException, such as an unknown option or -t with no value after it, goes to
            // usage, whose return value of 1 becomes the exit code.
            cmd = new DefaultParser().parse(options, args);
        }catch(ParseException ex) {
            return usage(options, ex.getMessage());
        }

        // Help is handled before the -t, -c and -s values are checked, so -h with a bad type still
        // prints the usage and exits 0.
        if(cmd.hasOption("h")) {
            usage(options, null);
            return 0;
        }

        // Stays null when -t is absent and is passed on as null.
        NoraApplicationType applicationType = null;
        if(cmd.hasOption("t")) {
            applicationType = NoraApplicationType.getTypeByNameIgnoreCase(cmd.getOptionValue("t"));
            if(applicationType == null) {
                return usage(options, "Unknown application type " + cmd.getOptionValue("t"));
            }
        }

        // Stable is used when -c is absent. An unknown name such as "nightly" gets null from the
        // lookup and is refused.
        NoraApplicationChannelType channel = NoraApplicationChannelType.Stable;
        if(cmd.hasOption("c")) {
            channel = NoraApplicationChannelType.getTypeByTypeNameIgnoreCase(cmd.getOptionValue("c"));
            if(channel == null) {
                return usage(options, "Unknown update channel " + cmd.getOptionValue("c"));
            }
        }

        // -1 in both values means no schedule. For example, "04:30" gives hours 4 and minutes 30,
        // "4.30" fails the pattern, and "04:60" matches but is refused because the minutes exceed
        // 59.
        int scheduleHours = -1;
        int scheduleMinutes = -1;
        if(cmd.hasOption("s")) {
            final Matcher m = schedulePattern.matcher(cmd.getOptionValue("s"));
            if(m.matches()) {
                scheduleHours = Integer.parseInt(m.group(1));
                scheduleMinutes = Integer.parseInt(m.group(2));
            }
            // The second matches() call refuses a failed match even though both values then remain
            // -1.
            if(!m.matches() || scheduleHours > 23 || scheduleMinutes > 59) {
                return usage(options, "Illegal update schedule " + cmd.getOptionValue("s") + ", must be HH:MM");
            }
        }

        // getResource gives null when the resource is not on the classpath, and that null is
        // passed on unchanged.
        final URL noraCertUrl = NoraUpdater.class.getResource(noraCertResource);

        // Arguments are positional. debug, yes, force and reboot are flags, and the -d and -u
        // values are null when those options are absent.
        final boolean result = Updater.update(
            noraCertUrl,
            cmd.hasOption("debug"),
            cmd.hasOption("y"),
            cmd.hasOption("f"),
            cmd.hasOption("r"),
            applicationType,
            cmd.getOptionValue("d"),
            cmd.getOptionValue("u"),
            channel,
            scheduleHours,
            scheduleMinutes);

        return result ? 0 : 1;
    }

    /**
     * Prints the error first when there is one, then the help headed by "usage: java -jar
     * NoraUpdater.jar [options]". It always returns 1 so callers can return the result as the exit
     * code.
     */
    private static int usage(final Options options, final String error) {
        if(error != null) {System.err.println(error);}

        new HelpFormatter().printHelp("java -jar NoraUpdater.jar [options]", options);

        return 1;
    }

    /**
     * Joins the enum values with ", " for the -t help text, for example "A, B" for two values.
     */
    private static String typeNames() {
        final StringBuilder sb = new StringBuilder();
        for(final NoraApplicationType t : NoraApplicationType.values()) {
            if(sb.length() > 0) {sb.append(", ");}
            sb.append(t);
        }
        return sb.toString();
    }
}
