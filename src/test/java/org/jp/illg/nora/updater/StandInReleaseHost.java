/*
 * Test helper that starts stubs/ReleaseHost.java in a child JVM to serve a release folder and
 * builds releases into that folder with stubs/make-release.sh. It also runs NoraUpdater.run inside
 * the test JVM with redirected standard streams. The constructor blocks until the host prints a
 * line containing "serving", and close destroys the host. run is static and needs no host
 * instance.
 */
package org.jp.illg.nora.updater;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: makes releases with stubs/make-release.sh into one folder and serves that folder
 * with the stand-in release host; runs the start as a user does.
 */
final class StandInReleaseHost implements AutoCloseable {

    private final Path folder;
    private final Process host;

    StandInReleaseHost(final Path folder) throws IOException {
        this.folder = folder;
        // redirectErrorStream merges the host's standard error into the one stream read below.
        host = new ProcessBuilder("java", "stubs/ReleaseHost.java", folder.toString())
            .redirectErrorStream(true).start();
        final BufferedReader reader =
            new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the host's first line; null means the host exited before printing
        // anything.
        final String first = reader.readLine();
        if(first == null || !first.contains("serving")) {
            host.destroy();
            throw new IOException("Release host did not start: " + first);
        }
        // Keeps reading the rest of the output so the host never blocks on a full pipe. It is a
        // daemon thread so it does not keep the JVM alive.
        final Thread drain = new Thread(() -> {
            try {
                while(reader.readLine() != null) {}
            }catch(IOException ex) {}
        });
        drain.setDaemon(true);
        drain.start();
    }

    /**
     * Options of make-release.sh first (--unsigned, --other-key, --dir DIR), then channel=version
     * pairs.
     */
    void release(final String... args) throws IOException, InterruptedException {
        final List<String> command = new ArrayList<>(Arrays.asList("sh", "stubs/make-release.sh"));
        // Leading "--" arguments go first, and "--dir" also takes the next argument as its value.
        // For example, ("--dir", "/x", "stable=1.0.0") gives sh stubs/make-release.sh --dir /x
        // FOLDER stable=1.0.0.
        int i = 0;
        for(; i < args.length && args[i].startsWith("--"); i++) {
            command.add(args[i]);
            if("--dir".equals(args[i])) {command.add(args[++i]);}
        }
        command.add(folder.toString());
        command.addAll(Arrays.asList(args).subList(i, args.length));
        final Process p = new ProcessBuilder(command).inheritIO().start();
        // A nonzero exit of the script fails the calling test through an IOException.
        if(p.waitFor() != 0) {throw new IOException("make-release.sh failed");}
    }

    @Override
    public void close() {
        host.destroy();
    }

    static final class Result {
        final int exitCode;
        final String output;

        Result(final int exitCode, final String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * Runs the start with the given standard input; its exit code and all that it printed.
     */
    static Result run(final String input, final String... args) {
        // The JVM-wide streams are saved here and restored in finally, so two calls must not
        // overlap.
        final InputStream in = System.in;
        final PrintStream out = System.out;
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final PrintStream capture = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        System.setOut(capture);
        // Standard output and standard error share one auto-flushing buffer, so the captured text
        // keeps the order in which it was printed.
        System.setErr(capture);
        try {
            final int exitCode = NoraUpdater.run(args);
            return new Result(exitCode, printed.toString(StandardCharsets.UTF_8));
        }finally {
            System.setIn(in);
            System.setOut(out);
            System.setErr(err);
            // Writes the captured text to the real standard error after the streams are restored,
            // so it still shows in the test logs.
            err.print(printed.toString(StandardCharsets.UTF_8));
        }
    }
}
