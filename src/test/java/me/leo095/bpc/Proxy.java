package me.leo095.bpc;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** A stand-in proxy from stubs/, started in its own folder with plugins/BPC.jar, and its console. */
class Proxy implements AutoCloseable {

    /**
     * Bounds each wait: await fails the test when it passes, while ping just returns its last
     * answer.
     */
    private static final long DEADLINE_MILLIS = 60_000;

    private final Process process;
    private final PrintWriter console;
    /**
     * A StringBuffer because the reader thread appends while the test thread reads; its methods
     * are synchronized.
     */
    private final StringBuffer output = new StringBuffer();

    /** Writes plugins/BPC/config.yml first unless config is null. */
    Proxy(Path folder, String config) throws IOException {
        Files.createDirectories(folder.resolve("plugins"));
        // Files.copy throws if the target already exists, so each folder can host only one Proxy.
        Files.copy(Path.of(System.getProperty("bpc.jar")), folder.resolve("plugins/BPC.jar"));
        if (config != null) {
            Files.writeString(Files.createDirectories(folder.resolve("plugins/BPC")).resolve("config.yml"), config);
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("proxy.jar")).directory(folder.toFile()).redirectErrorStream(true).start();
        // Autoflush makes every println reach the process at once.
        console = new PrintWriter(process.getOutputStream(), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = process.inputReader()) {
                for (String line; (line = lines.readLine()) != null;) {
                    output.append(line + "\n");
                }
            } catch (IOException ignored) {
            }
        });
        // A daemon thread, so a reader blocked on a live process does not keep the test JVM
        // running.
        reader.setDaemon(true);
        reader.start();
    }

    /** Polls until the condition holds; an exception counts as not yet. */
    static void await(String what, Callable<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception notYet) {
            }
            Thread.sleep(100);
        }
        // fail throws an AssertionError, so a timeout ends the test and nothing is returned.
        fail("Timed out waiting for " + what);
    }

    void send(String line) {
        console.println(line);
    }

    String output() {
        return output.toString();
    }

    void await(String text) throws InterruptedException {
        // Searches the whole output from the start, so text printed before the call already
        // satisfies it.
        await(text, () -> output().contains(text));
    }

    /** Pings until the answer is the expected one or the deadline passes; returns the last answer. */
    int ping(int expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + DEADLINE_MILLIS;
        int answer;
        do {
            // Records the buffer length before sending, so an older "Online: 3" cannot be taken as
            // the answer to this ping.
            int from = output.length();
            send("ping");
            await("a ping answer", () -> output.indexOf("Online: ", from) >= 0);
            int start = output.indexOf("Online: ", from) + "Online: ".length();
            // Each line and its newline are appended in one call, so once "Online: " is present
            // the newline after the number is too.
            answer = Integer.parseInt(output.substring(start, output.indexOf("\n", start)));
            // Pausing between pings gives the plug-in's timer time to change the answer.
            Thread.sleep(100);
        } while (answer != expected && System.currentTimeMillis() < deadline);
        return answer;
    }

    void end() throws InterruptedException {
        send("end");
        // waitFor with a timeout returns false if the process is still running, which fails the
        // test.
        assertTrue(process.waitFor(DEADLINE_MILLIS, TimeUnit.MILLISECONDS), "the proxy did not stop");
    }

    @Override
    public void close() throws InterruptedException {
        // Kills the process in every case and waits for it, so it no longer touches the database
        // when the next test starts.
        process.destroyForcibly().waitFor();
    }
}
