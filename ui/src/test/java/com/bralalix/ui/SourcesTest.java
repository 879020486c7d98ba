/*
 * Checks that a drive is added only once, that the note under the library field describes the
 * chosen folder, and that a run into an unusable folder is refused.
 */
package com.bralalix.ui;

import com.bralalix.core.Fixtures;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class SourcesTest extends WindowTest {

  @Test
  void aDriveFromTheListIsAddedOnceAndTwiceOnlySaysAlreadyAdded() throws Exception {
    // The first file system root is what the drive dialog's OK, with its default choice, is
    // expected to add.
    String root = File.listRoots()[0].getPath();
    clickOn("Add drive…");
    clickOn("OK");
    assertEquals(List.of(root), sources());
    clickOn("Add drive…");
    clickOn("OK");
    assertEquals(List.of(root), sources());
    // A second attempt leaves the list unchanged and reports it in the summary.
    assertEquals("Already added: " + root, text("#summary"));
  }

  /**
   * Sets the library field and waits until a note is shown, then returns it.
   */
  private String noteFor(Path folder) throws Exception {
    setOutput(folder);
    waitUntil(() -> !text("#outputNote").isEmpty());
    return text("#outputNote");
  }

  @Test
  void theNoteUnderTheLibraryFieldTellsWhatTheFolderIsAndRunRefusesAnUnusableOne() throws Exception {
    interact(() -> app.goToStep(MainApp.STEP_LIBRARY));
    assertEquals("A new folder will be made here.", noteFor(tmp.resolve("new")));
    assertEquals("An empty folder: the archive goes here.", noteFor(Files.createDirectories(tmp.resolve("empty"))));
    Path other = Fixtures.write(tmp.resolve("other/notes.txt"), "x").getParent();
    assertEquals("This folder holds other files; the archive is added beside them.", noteFor(other));
    Path library = tmp.resolve("library");
    // A .index/hashes file plus one folder under conversations is what makes this count as an
    // archive with one conversation.
    Fixtures.write(library.resolve(".index/hashes"), "");
    Files.createDirectories(library.resolve("conversations/whatsapp-ann"));
    assertEquals("An existing archive with 1 conversation: new messages are added.", noteFor(library));
    // A path under a regular file cannot become a folder.
    Path unusable = Fixtures.write(tmp.resolve("a-file"), "x").resolve("sub");
    assertEquals("Not a folder: choose another one.", noteFor(unusable));

    addSources(other);
    // The library field still holds the unusable path, so the run is refused.
    clickOn("#run");
    assertTrue(lookup("A file of that name is in the way. Please choose a folder.").tryQuery().isPresent());
    clickOn("#blockedClose");
    // After the refusal the wizard stays on the library step.
    assertTrue(lookup("#step1").queryLabeled().getStyleClass().contains("step-current"));
  }
}
