/*
 * Drives the whole UI through WindowTest helpers: add sources, set the output folder, show the
 * library step and press Run. Each test then checks the summary text and the written files. The
 * tests cover a full build from every source kind under the trial message cap, cancelling a run,
 * and the password dialog for encrypted zips with retry and try-for-all.
 */
package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javafx.scene.control.PasswordField;
import org.junit.jupiter.api.Test;

class BuildTest extends WindowTest {

  /**
   * Counts the entries in the library's conversations folder, one per conversation.
   */
  private static long conversations(Path library) throws Exception {
    try (Stream<Path> dirs = Files.list(library.resolve("conversations"))) {
      return dirs.count();
    }
  }

  @Test
  void runBuildsTheArchiveFromEveryKindAndTheTrialCapHolds() throws Exception {
    Path in = tmp.resolve("in");
    // One chat of 120 messages pushes the total past the trial cap.
    String[] many = IntStream.range(0, 120).mapToObj(i -> "message " + i).toArray(String[]::new);
    addSources(Fixtures.whatsAppTxt(in, "Alice", "Hello", "Hi there"), Fixtures.whatsAppZip(in, "Carol"),
        Fixtures.telegramExport(in.resolve("tg")), Fixtures.facebookFolder(in.resolve("fb")),
        Fixtures.write(in.resolve("sms.xml"), Fixtures.smsXml()), Fixtures.iMessageDb(in.resolve("im")),
        Fixtures.whatsAppTxt(in.resolve("big"), "Zed", many));
    Path library = tmp.resolve("library");
    String summary = build(library);
    // 134 messages are found but only 100 are stored. The other seven conversations hold 14 in
    // all, so Zed keeps the remaining 86 of its 120.
    assertTrue(summary.startsWith("Done: 100 messages added in 8 conversations, 0 duplicates skipped."), summary);
    assertTrue(summary.contains("The trial stores 100 messages; 134 were found."), summary);
    assertEquals(8, conversations(library));
    assertEquals(86, Files.readAllLines(library.resolve("conversations/whatsapp-zed/messages.jsonl")).size());
  }

  @Test
  void cancelStopsARun() throws Exception {
    Path in = tmp.resolve("many");
    // A thousand chats keep the run busy long enough for Cancel to land while it works.
    for (int i = 0; i < 1000; i++) {
      Fixtures.whatsAppTxt(in, "P" + i, "hi");
    }
    addSources(in);
    setOutput(tmp.resolve("library"));
    interact(() -> app.goToStep(MainApp.STEP_LIBRARY));
    // Cancel is pressed in the same pulse as Run: the run's log lines would queue a later click
    // behind them, and on a slow machine the run could end before it.
    interact(() -> {
      lookup("#run").queryButton().fire();
      lookup("#cancel").queryButton().fire();
    });
    // Waits past the Working and Stopping states; only then must the summary start with Stopped.
    waitUntil(() -> !text("#summary").startsWith("Stopping") && !text("#summary").startsWith("Working"));
    assertTrue(text("#summary").startsWith("Stopped: "), text("#summary"));
  }

  private Path encrypted(String name, String password, String contact) throws Exception {
    return Fixtures.encryptedZip(tmp.resolve(name), password, contact);
  }

  private void answer(String password) throws Exception {
    // The dialog opens while the run works in the background, so the test waits until the field
    // exists.
    waitUntil(() -> lookup("#archivePasswordField").tryQuery().isPresent());
    interact(() -> lookup("#archivePasswordField").queryAs(PasswordField.class).setText(password));
  }

  @Test
  void encryptedZipsAskForAPasswordAgainWhenWrongAndTryForAllServesTheOthers() throws Exception {
    addSources(encrypted("a.zip", "right", "Ann"), encrypted("b.zip", "right", "Bea"),
        encrypted("c.zip", "other", "Cid"));
    setOutput(tmp.resolve("library"));
    interact(() -> app.goToStep(MainApp.STEP_LIBRARY));
    clickOn("#run");
    // The first answer for a.zip is wrong, so the dialog returns with a retry question.
    answer("wrong");
    clickOn("Unlock");
    answer("right");
    assertTrue(lookup("The password for a.zip was wrong. Try again?").tryQuery().isPresent());
    // Ticking try-for-all makes the right password the answer for the rest of the run.
    clickOn("#archivePasswordAll");
    clickOn("Unlock");
    // b.zip opens with the answer for all; c.zip's password differs, so it is asked again.
    answer("");
    assertTrue(lookup("The password for c.zip was wrong. Try again?").tryQuery().isPresent());
    clickOn("Skip");
    waitUntil(() -> text("#summary").startsWith("Done"));
    // a.zip and b.zip give one message each, and c.zip was skipped, so no whatsapp-cid folder is
    // written.
    assertTrue(text("#summary").startsWith("Done: 2 messages added in 2 conversations"), text("#summary"));
    assertTrue(Files.isDirectory(tmp.resolve("library/conversations/whatsapp-bea")));
    assertFalse(Files.exists(tmp.resolve("library/conversations/whatsapp-cid")));
  }
}
