package org.jp.illg.nora.updater.core;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Running commands: one that outlasts the wait of runProcess, and a started program that writes
 * more than a pipe holds.
 */
class ProcessCommandsTest {

    @Test
    void aCommandStillRunningAfterTheWaitFails() {
        // sleep 6 must still be running when runProcess stops waiting, so it must report failure.
        assertFalse(CommandCore.runProcess("sleep", "6"));
    }

    @Test
    void aStartedProgramIsNotBlockedByItsOutput(@TempDir final Path temp) throws Exception {
        // Each head writes a million bytes, more than a pipe holds; done appears only if neither
        // output blocks.
        final long pid = new UpdaterToolLinux().execProcess(temp.toString(), "sh", "-c",
            "head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2; touch done");

        assertTrue(pid > 0);
        // Waits at most 50 × 100 ms, about five seconds.
        for(int i = 0; i < 50 && !Files.exists(temp.resolve("done")); i++) {Thread.sleep(100);}
        assertTrue(Files.exists(temp.resolve("done")));
    }
}
