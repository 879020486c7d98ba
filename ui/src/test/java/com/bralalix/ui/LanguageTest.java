/*
 * Checks that a language pack installed from a file can be chosen in the language dialog and
 * relabels the window. beforeStart points the pack folder at the test's temp folder before the
 * window starts, so the installed pack stays there. WindowTest restores English and clears that
 * property after the test.
 */
package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import com.bralalix.core.i18n.LanguagePacks;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class LanguageTest extends WindowTest {

  @Override
  void beforeStart() {
    System.setProperty("bralalix.langdir", tmp.resolve("lang").toString());
  }

  /**
   * Writes a pack whose header names the app, the language code and the display name. It gives
   * German text to three keys and marked text to the keys in the loop.
   */
  static Path pack(Path file, String app) throws Exception {
    StringBuilder sb = new StringBuilder("pack.app=" + app + "\npack.lang=de\npack.name=Deutsch\n"
        + "ui.run=Starten\nui.wiz.next=Weiter\nui.wiz.back=Zurück\n");
    for (String key : new String[] {"ui.cancel", "ui.close", "ui.ok", "ui.feedback", "ui.manual", "ui.buy",
        "ui.working", "ui.progress", "ui.browse", "ui.addFiles", "ui.addFolder", "ui.addDrive", "ui.step1",
        "ui.step2", "ui.wiz.finish", "ui.wiz.startOver", "ui.report.save", "lang.title"}) {
      // Each key gets "DE " plus its own name, so an assertion can tell which key a label came
      // from.
      sb.append(key).append("=DE ").append(key).append('\n');
    }
    return Fixtures.write(file, sb.toString());
  }

  @Test
  void anInstalledPackIsUsedAndTheWindowComesBackInIt() throws Exception {
    // What the dialog's install button does once the system's file dialog has named the file.
    LanguagePacks.installPack(pack(tmp.resolve("de.lang"), "BralaLix"));
    clickOn("#language");
    clickOn("Deutsch");
    // Once the pack is chosen in the list, the dialog's window title already comes from the pack's
    // lang.title.
    assertEquals("DE lang.title", lookup(".dialog-pane").queryAs(javafx.scene.control.DialogPane.class)
        .getScene().getWindow() instanceof javafx.stage.Stage s ? s.getTitle() : null);
    clickOn("#useLanguage");
    // The window comes back in the new language, so the test waits for the wizard's next button to
    // show the pack's text.
    waitUntil(() -> "Weiter".equals(lookup("#wizNext").queryButton().getText()));
    assertEquals("Starten", lookup("#run").queryButton().getText());
    assertEquals("Deutsch", lookup("#language").queryButton().getText());
  }
}
