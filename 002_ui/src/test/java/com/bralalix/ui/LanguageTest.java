package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import java.nio.file.Path;
import javafx.scene.input.KeyCode;
import org.junit.jupiter.api.Test;

class LanguageTest extends WindowTest {

  @Override
  void beforeStart() {
    System.setProperty("bralalix.langdir", tmp.resolve("lang").toString());
  }

  private static Path pack(Path file, String app) throws Exception {
    StringBuilder sb = new StringBuilder("pack.app=" + app + "\npack.lang=de\npack.name=Deutsch\n"
        + "ui.run=Starten\nui.wiz.next=Weiter\nui.wiz.back=Zurück\n");
    for (String key : new String[] {"ui.cancel", "ui.close", "ui.ok", "ui.feedback", "ui.manual", "ui.buy",
        "ui.working", "ui.progress", "ui.browse", "ui.addFiles", "ui.addFolder", "ui.addDrive", "ui.step1",
        "ui.step2", "ui.wiz.finish", "ui.wiz.startOver", "ui.report.save", "lang.title"}) {
      sb.append(key).append("=DE ").append(key).append('\n');
    }
    return Fixtures.write(file, sb.toString());
  }

  /** Picks {@code file} in the system's file dialog by typing its path. */
  private void pick(Path file) {
    clickOn("#installPack");
    sleep(1500);
    write(file.toString());
    sleep(300);
    type(KeyCode.ENTER);
    sleep(1000);
  }

  @Test
  void anInstalledPackIsUsedAndTheWindowComesBackInIt() throws Exception {
    clickOn("#language");
    pick(Fixtures.write(tmp.resolve("broken.lang"), "not a pack"));
    assertTrue(lookup("This file is not a language pack for this program.").tryQuery().isPresent());
    pick(pack(tmp.resolve("other.lang"), "OtherApp"));
    assertTrue(lookup("This language pack is for OtherApp, not for this program.").tryQuery().isPresent());
    pick(pack(tmp.resolve("de.lang"), "BralaLix"));
    assertTrue(lookup("Installed: Deutsch").tryQuery().isPresent());
    clickOn("#useLanguage");
    waitUntil(() -> "Weiter".equals(lookup("#wizNext").queryButton().getText()));
    assertEquals("Starten", lookup("#run").queryButton().getText());
    assertEquals("Deutsch", lookup("#language").queryButton().getText());
  }
}
