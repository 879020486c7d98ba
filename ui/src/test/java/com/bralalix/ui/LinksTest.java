/*
 * Checks the update check, help page, buy, site and feedback links through the log of opened
 * addresses. beforeStart writes an update file, picks a free port and starts the update server as
 * a separate Java process serving that file. It then points the app's update URL at that server.
 * The server is stopped after each test. The update file is rewritten during the test to show the
 * up-to-date case.
 */
package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import javafx.scene.input.KeyCode;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LinksTest extends WindowTest {

  private Process server;
  private Path updateFile;

  @Override
  void beforeStart() throws Exception {
    updateFile = Fixtures.write(tmp.resolve("update.txt"), "version=99.0\nurl=https://downloads.example/bralalix-99.0.zip\n");
    int port;
    // Binding to port 0 lets the system pick a free port; the socket is closed again so the server
    // can take that port.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Path java = Path.of(System.getProperty("java.home"), "bin", "java");
    // The server script path is relative to the working directory of the test run.
    server = new ProcessBuilder(java.toString(), "../stubs/update-server/UpdateServer.java", Integer.toString(port),
        updateFile.toString()).redirectErrorStream(true).start();
    // readLine blocks until the server prints its first line, so the app asks only after it is
    // listening.
    assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("serving"));
    System.setProperty("bralalix.updateUrl", "http://127.0.0.1:" + port + "/update.txt");
  }

  @AfterEach
  void stopServer() {
    server.destroy();
  }

  @Test
  void checkForUpdatesAsksTheUpdateServer() throws Exception {
    clickOn("#checkUpdates");
    waitUntil(() -> lookup("#updateText").tryQuery().isPresent());
    assertEquals("Version 99.0 is out (you have 0.0.1).", text("#updateText"));
    clickOn("#updateGet");
    waitOpened("https://downloads.example/bralalix-99.0.zip");

    // Makes the served version equal to the running one, so the second check reports that nothing
    // newer exists.
    Fixtures.write(updateFile, "version=0.0.1\nurl=https://downloads.example/bralalix-0.0.1.zip\n");
    clickOn("#checkUpdates");
    waitUntil(() -> lookup("#updateText").tryQuery().isPresent());
    assertEquals("You have the newest version (0.0.1).", text("#updateText"));
    // No download button is shown when the running version is the newest.
    assertTrue(lookup("#updateGet").tryQuery().isEmpty());
    clickOn("#updateClose");
  }

  @Test
  void helpBuySiteAndFeedbackOpenTheirAddresses() throws Exception {
    clickOn("#help");
    waitUntil(() -> lookup("#helpPage").tryQuery().isPresent());
    assertTrue(text("#helpText").contains("Free up space"));
    clickOn("#helpBuy");
    waitOpened("https://www.bralalix.example/buy");
    Window help = lookup("#helpPage").query().getScene().getWindow();
    interact(help::hide);

    clickOn("#sources");
    // F1 from the sources list opens the help page as well.
    type(KeyCode.F1);
    waitUntil(() -> lookup("#helpPage").tryQuery().isPresent());
    interact(() -> lookup("#helpPage").query().getScene().getWindow().hide());

    clickOn("#buyLicense");
    clickOn("#siteHint");
    clickOn("Feedback");
    waitOpened("mailto:feedback@support.example?subject=BralaLix%20feedback");
    assertTrue(opened().contains("https://languages.bralalix.example/"), opened().toString());
    // The buy address is expected twice in the log: once from the help page and once from the
    // later licence clicks.
    assertEquals(2, opened().stream().filter("https://www.bralalix.example/buy"::equals).count());
  }
}
