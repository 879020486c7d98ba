/*
 * Tests UpdateCheck. fetch reads a local HTTP server started as a separate Java process from
 * UpdateServer.java. It must fail on an update file with no version and on a file that does not
 * exist. isNewer's version comparison is checked part by part.
 */
package com.bralalix.core.license;

import static com.bralalix.core.Fixtures.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    @TempDir Path tmp;

    @Test
    void fetchReadsTheUpdateFileFromTheStandInServer() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is released at once so the
        // server process can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // The source path is relative to the working directory, so the test depends on being run
        // from the module folder; the java launcher runs a single .java file directly.
        Process server = new ProcessBuilder(java.toString(), "../stubs/update-server/UpdateServer.java",
                Integer.toString(port)).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
            // Blocks until the server prints its serving line, so the request is made only once it
            // listens. String.valueOf turns a null at end of stream into text that fails the
            // check.
            assertTrue(String.valueOf(out.readLine()).startsWith("serving"));
            UpdateCheck.Info info = new UpdateCheck("http://127.0.0.1:" + port + "/update.txt").fetch();
            assertEquals(new UpdateCheck.Info("99.0", "https://downloads.example/bralalix-99.0.zip"), info);
        } finally {
            server.destroy();
        }
    }

    @Test
    void anUpdateFileWithoutAVersionOrNoServerFails() throws Exception {
        Path file = write(tmp.resolve("update.txt"), "url=https://downloads.example/x.zip\n");
        // A file: URL is accepted as well, so a local file without a version line makes fetch
        // throw IOException.
        assertThrows(IOException.class, () -> new UpdateCheck(file.toUri().toString()).fetch());
        assertThrows(IOException.class, () -> new UpdateCheck(tmp.resolve("none.txt").toUri().toString()).fetch());
    }

    @Test
    void versionsCompareAsNumbersPartByPart() {
        // Parts compare as numbers, so 10 beats 9. A missing trailing part counts as zero, so 1.0
        // equals 1 while 1.0.1 is newer. A -beta suffix does not stop 2.1 beating 2.0.
        assertTrue(UpdateCheck.isNewer("1.10", "1.9"));
        assertFalse(UpdateCheck.isNewer("1.9", "1.10"));
        assertFalse(UpdateCheck.isNewer("1.0", "1"));
        assertTrue(UpdateCheck.isNewer("1.0.1", "1"));
        assertFalse(UpdateCheck.isNewer("2.0", "2.0"));
        assertTrue(UpdateCheck.isNewer("2.1-beta", "2.0"));
    }
}
