/*
 * Feeds run a bad -t, -c or -s value in each case and checks for exit code 1, the refusal reason
 * and the usage header in the captured output. The first cell of each case is both the expected
 * text and the assert message. -y is always passed.
 */
package org.jp.illg.nora.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NoraUpdaterTest {

    @Test
    void wrongOptionsAreRefusedWithTheReason() {
        final String[][] cases = {
            {"Unknown application type NoSuchApp", "-t", "NoSuchApp"},
            {"Unknown update channel nightly", "-c", "nightly"},
            {"Illegal update schedule 24:00", "-s", "24:00"},
            {"Illegal update schedule 04:60", "-s", "04:60"},
            {"Illegal update schedule 4.30", "-s", "4.30"},
        };
        for(final String[] c : cases) {
            final StandInReleaseHost.Result result = StandInReleaseHost.run("", c[1], c[2], "-y");
            assertEquals(1, result.exitCode, c[0]);
            assertTrue(result.output.contains(c[0]), result.output);
            assertTrue(result.output.contains("usage: java -jar NoraUpdater.jar"), result.output);
        }
    }
}
