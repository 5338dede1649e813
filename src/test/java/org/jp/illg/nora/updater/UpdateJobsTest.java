/*
 * End-to-end tests of the install and update jobs. Each test publishes the releases it needs on
 * the shared StandInReleaseHost, runs NoraUpdater.run with -d on a fresh NoraGateway folder and -u
 * for the test user, and then checks the files, owners, modes, systemd unit, cron file or service
 * state. The host starts once for the whole class. After all tests, the service is stopped and the
 * test user, unit file and cron file are removed. The folder named by STUB_SYSTEMD_STATE is where
 * systemctl and shutdown leave the pid and argument files that the tests read.
 */
package org.jp.illg.nora.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.jp.illg.nora.updater.StandInReleaseHost.Result;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The install and update jobs end to end, as root, against the stand-in release host and the
 * systemctl and shutdown stand-ins (surefire's settings in pom.xml).
 */
class UpdateJobsTest {

    private static final String user = "noraupdatertest";
    private static final Path unitFile = Paths.get("/etc/systemd/system/NoraGateway.service");
    private static final Path cronFile = Paths.get("/etc/cron.d/NoraGateway");
    /**
     * Read once when the class loads; if the variable is unset, Paths.get gets null and the class
     * fails to initialize.
     */
    private static final Path state = Paths.get(System.getenv("STUB_SYSTEMD_STATE"));

    private static StandInReleaseHost host;

    @TempDir
    Path temp;

    private String dir;

    @BeforeAll
    static void startHost(@TempDir final Path releases) throws IOException {
        host = new StandInReleaseHost(releases);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        host.close();
        exec("systemctl", "stop", "NoraGateway");
        exec("userdel", "-r", user);
        Files.deleteIfExists(unitFile);
        Files.deleteIfExists(cronFile);
    }

    @BeforeEach
    void makeTarget() throws IOException {
        // temp is new for each test, so dir starts empty, and files() and the zero-length checks
        // rely on that.
        dir = Files.createDirectories(temp.resolve("NoraGateway")).toString();
    }

    private static void exec(final String... command) throws IOException, InterruptedException {
        new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private Result update(final String... options) {
        // copyOf pads the array with nulls, which arraycopy then fills. For example, options
        // ("-y", "-f") give -d dir -u user -y -f.
        final String[] args = Arrays.copyOf(new String[] {"-d", dir, "-u", user}, 4 + options.length);
        System.arraycopy(options, 0, args, 4, options.length);
        return StandInReleaseHost.run("", args);
    }

    private String[] files() {
        final String[] names = new File(dir).list();
        // Sorted so that the order returned by list() does not affect comparisons.
        Arrays.sort(names);
        return names;
    }

    private boolean exists(final String name) {
        return new File(dir, name).exists();
    }

    /** Waits until the process runs the stand-in application, and returns its command line. */
    private static String awaitApplication(final long pid) throws Exception {
        // /proc/PID/cmdline holds the arguments separated by NUL bytes, and contains still finds a
        // class or jar name inside it.
        final Path cmdline = Paths.get("/proc/" + pid + "/cmdline");
        String command = "";
        // Makes up to 50 tries 100 ms apart, about 5 s in all, and returns the last text read,
        // which may be "", if the class never shows.
        for(int i = 0; i < 50 && !command.contains("org.jp.illg.nora.NoraGateway"); i++) {
            Thread.sleep(100);
            command = Files.exists(cmdline) ? new String(Files.readAllBytes(cmdline), StandardCharsets.UTF_8) : "";
        }
        return command;
    }

    @Test
    void freshInstall() throws Exception {
        host.release("stable=1.0.1");
        // An empty file is enough here because the cron line names NoraUpdater.jar only by its
        // path.
        Files.createFile(Paths.get(dir, "NoraUpdater.jar"));

        final Result result = update("-t", "NoraGateway", "-c", "stable", "-s", "04:30", "-y");

        assertEquals(0, result.exitCode);
        assertTrue(exists("NoraGateway_1.0.1.jar") && exists("support/NoraGateway.service"));
        assertEquals(user, Files.getOwner(Paths.get(dir)).getName());
        assertEquals(user, Files.getOwner(Paths.get(dir, "NoraGateway_1.0.1.jar")).getName());
        // rwxrwxr-x is mode 775.
        assertEquals("rwxrwxr-x",
            PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get(dir, "start.sh"))));
        final String unit = new String(Files.readAllBytes(unitFile), StandardCharsets.UTF_8);
        assertTrue(unit.contains("User=" + user) && unit.contains("Group=" + user), unit);
        // -s 04:30 becomes minute 30 and hour 4, run as root. The line repeats -u, -c, -t, -d and
        // -s with the paths quoted.
        assertEquals(
            "30 4 * * * root java -jar \"" + dir + "/NoraUpdater.jar\" -u " + user +
            " -c stable -t NoraGateway -d \"" + dir + "\" -s \"04:30\" -y\n",
            new String(Files.readAllBytes(cronFile), StandardCharsets.UTF_8));
    }

    @Test
    void updateOnlyToANewerReleaseUnlessForced() throws Exception {
        // 1.0.9 then 1.0.10 checks numeric ordering: compared as strings, "1.0.10" sorts before
        // "1.0.9".
        host.release("stable=1.0.9");
        assertEquals(0, update("-t", "NoraGateway", "-y").exitCode);
        host.release("stable=1.0.10");

        // No -t is needed once an application is installed in dir.
        assertEquals(0, update("-y").exitCode);
        assertTrue(exists("NoraGateway_1.0.10.jar"));
        assertFalse(exists("NoraGateway_1.0.9.jar"));

        // start.sh is deleted to show whether a run rewrote the folder. Without -f the same
        // version leaves the file missing, and with -f it comes back.
        Files.delete(Paths.get(dir, "start.sh"));
        final Result same = update("-y");
        assertEquals(0, same.exitCode);
        assertTrue(same.output.contains("Not found new release"), same.output);
        assertFalse(exists("start.sh"));

        assertEquals(0, update("-y", "-f").exitCode);
        assertTrue(exists("start.sh") && exists("NoraGateway_1.0.10.jar"));
    }

    @Test
    void installsTheChosenChannel() throws Exception {
        host.release("stable=1.0.1", "beta=1.1.0");

        // No alpha release exists, so the run fails with 1, and the message names the channel as
        // Alpha.
        final Result missing = update("-t", "NoraGateway", "-c", "alpha", "-y");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output.contains("Could not found update channel Alpha"), missing.output);

        assertEquals(0, update("-t", "NoraGateway", "-c", "beta", "-y").exitCode);
        assertTrue(exists("NoraGateway_1.1.0.jar"));
    }

    @Test
    void refusesAReleaseThatIsNotSigned() throws Exception {
        host.release("--unsigned", "stable=1.0.1");

        final Result result = update("-t", "NoraGateway", "-y");

        assertEquals(1, result.exitCode);
        assertTrue(result.output.contains("Application certification error"), result.output);
        // The refused release leaves nothing in the folder.
        assertEquals(0, files().length);
    }

    @Test
    void asksBeforeItGoesOn() throws Exception {
        host.release("stable=1.0.1");

        // Without -y the install information is shown, and the answer "n" ends the run with exit 0
        // and no files written.
        final Result no = StandInReleaseHost.run("n\n", "-t", "NoraGateway", "-d", dir, "-u", user);
        assertEquals(0, no.exitCode);
        assertTrue(no.output.contains("[Install Information]") && no.output.contains("do you continue? [y or n]"), no.output);
        assertEquals(0, files().length);

        // no answer at the end of input
        assertEquals(0, StandInReleaseHost.run("", "-t", "NoraGateway", "-d", dir, "-u", user).exitCode);
        assertEquals(0, files().length);

        assertEquals(0, StandInReleaseHost.run("y\n", "-t", "NoraGateway", "-d", dir, "-u", user).exitCode);
        assertTrue(exists("NoraGateway_1.0.1.jar"));
    }

    @Test
    void asksForTheApplicationOnAnEmptyFolder() throws Exception {
        host.release("stable=1.0.1");

        // With no -t, an empty folder and no input, the application prompt gets end of input and
        // the run fails with 1.
        assertEquals(1, StandInReleaseHost.run("", "-d", dir, "-u", user).exitCode);

        // both answers piped at once
        final Result result = StandInReleaseHost.run("1\ny\n", "-d", dir, "-u", user);

        assertEquals(0, result.exitCode);
        // The type menu is numbered, and answer 1 installs NoraGateway, as the jar name below
        // shows.
        assertTrue(result.output.contains("4 : NoraVRRemoteClient") && result.output.contains("Please select"), result.output);
        assertTrue(exists("NoraGateway_1.0.1.jar"));
    }

    @Test
    void runsTheUserScriptsAroundTheUpdate() throws Exception {
        host.release("stable=1.0.1");
        final Path log = temp.resolve("scripts.log");
        // The script appends the number of jars in dir to the log. Run before and after the
        // install, it writes 0 and then 1.
        Files.write(Paths.get(dir, "before_update.sh"),
            ("#!/bin/sh\necho $(ls " + dir + "/*.jar | wc -l) >> " + log + "\n").getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get(dir, "before_update.sh"), Paths.get(dir, "after_update.sh"));
        exec("chmod", "+x", dir + "/before_update.sh", dir + "/after_update.sh");

        assertEquals(0, update("-t", "NoraGateway", "-y").exitCode);
        assertEquals(Arrays.asList("0", "1"), Files.readAllLines(log));

        // The nonzero exit of before_update stops the run with 1 before after_update can add a
        // third line.
        Files.write(Paths.get(dir, "before_update.sh"), "#!/bin/sh\nexit 3\n".getBytes(StandardCharsets.UTF_8));
        final Result failed = update("-y", "-f");
        assertEquals(1, failed.exitCode);
        assertTrue(failed.output.contains("Failed to execute user's script 'before_update'"), failed.output);
        assertEquals(2, Files.readAllLines(log).size());
    }

    @Test
    void restartsTheServiceOnTheNewRelease() throws Exception {
        host.release("--dir", dir, "stable=1.0.0");
        assertEquals(0, update("-t", "NoraGateway", "-y").exitCode);
        exec("systemctl", "start", "NoraGateway");
        // systemctl writes the service's main pid to NoraGateway.pid under state.
        final long oldPid = Long.parseLong(Files.readAllLines(state.resolve("NoraGateway.pid")).get(0));
        assertTrue(awaitApplication(oldPid).contains("NoraGateway_1.0.0.jar"));
        host.release("--dir", dir, "stable=1.0.1");

        final Result result = update("-y");

        assertEquals(0, result.exitCode);
        assertTrue(result.output.contains("Starting service..."), result.output);
        // The old application process is gone once the update finishes.
        assertFalse(ProcessHandle.of(oldPid).isPresent());
        final long newPid = Long.parseLong(Files.readAllLines(state.resolve("NoraGateway.pid")).get(0));
        assertTrue(awaitApplication(newPid).contains("NoraGateway_1.0.1.jar"));
        exec("systemctl", "stop", "NoraGateway");

        // a stopped service, whose status still shows its last main pid, stays stopped
        final Result stopped = update("-y", "-f");
        assertEquals(0, stopped.exitCode);
        assertFalse(stopped.output.contains("Starting service..."), stopped.output);
    }

    @Test
    void killsTheRunningApplication() throws Exception {
        host.release("stable=1.0.1");
        assertEquals(0, update("-t", "NoraGateway", "-y").exitCode);
        // Started outside systemd, so the update has to find the process by its command line and
        // kill it, then tell the user to start it again.
        final Process application = new ProcessBuilder("sh", dir + "/start.sh").start();
        try {
            // awaitApplication on the sh pid only passes when that same process comes to run the
            // application, so the pid named in the kill message is this one.
            assertTrue(awaitApplication(application.pid()).contains("org.jp.illg.nora.NoraGateway"));

            final Result result = update("-y", "-f");

            assertEquals(0, result.exitCode);
            assertTrue(result.output.contains("Killing process ID = " + application.pid()), result.output);
            assertTrue(result.output.contains("please start it manually"), result.output);
            assertFalse(application.isAlive());
        }finally {
            application.destroyForcibly();
        }
    }

    @Test
    void rebootsAfterTheUpdateWhenAsked() throws Exception {
        host.release("stable=1.0.1");
        // Deleted first so the loop below only sees a file written by this run.
        Files.deleteIfExists(state.resolve("shutdown"));

        assertEquals(0, update("-t", "NoraGateway", "-y", "-r").exitCode);

        // shutdown is started and not waited for
        for(int i = 0; i < 50 && !Files.exists(state.resolve("shutdown")); i++) {Thread.sleep(100);}
        // The file holds the arguments shutdown got, one per line, here only -r.
        assertEquals(Arrays.asList("-r"), Files.readAllLines(state.resolve("shutdown")));
    }
}
