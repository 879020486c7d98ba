/*
 * Tests for the free-up screen and for the run report, built on WindowTest's fresh window for each
 * test. Both tests first call runPlan, which builds a library from three inputs and waits until
 * freeing up space can start. The first test goes through the three lists and the extra
 * confirmation for kept files. It then checks what reached the trash folder, opens the library and
 * starts over. The second test saves the report in both formats and reads each file back.
 */
package com.bralalix.ui;

import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.Fixtures;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class FreeUpTest extends WindowTest {

  /**
   * Set by runPlan and checked by the assertions that follow it.
   */
  private Path clean;
  private Path lossy;

  /** A run over a fully stored chat, one with an entry that is no message, and a damaged one. */
  private void runPlan() throws Exception {
    Path in = tmp.resolve("in");
    clean = Fixtures.whatsAppTxt(in, "Cy", "hello");
    lossy = Fixtures.write(in.resolve("lossy/message_1.json"),
        "{\"title\":\"Di\",\"messages\":[7,{\"sender_name\":\"Di\",\"timestamp_ms\":1700000000000,\"content\":\"x\"}]}");
    // The JSON is cut off, so this input cannot be read as a chat at all.
    Path damaged = Fixtures.write(in.resolve("damaged/message_1.json"), "{\"sender_name\":\"x\",\"timestamp_ms\":1, oops");
    addSources(clean, lossy, damaged);
    build(tmp.resolve("library"));
    // Returns only once the free-up button is enabled, so later clicks reach a finished build.
    waitUntil(() -> !lookup("#freeUpSpace").queryButton().isDisabled());
  }

  private int rows(String list) {
    return lookup(list).queryListView().getItems().size();
  }

  @Test
  void theFreeUpScreenMovesTheSelectedFilesToTheTrashAfterConfirmingKeptOnes() throws Exception {
    runPlan();
    clickOn("#freeUpSpace");
    // One input lands in each list: the stored chat, the lossy one and the damaged one.
    assertEquals(1, rows("#freeList"));
    assertEquals(1, rows("#freePartialList"));
    assertEquals(1, rows("#freeStayList"));
    // Only the stored chat is selected at first, so the header shows only its size.
    assertEquals("1 selected (33 B) to move to the Trash", text("#freeHeader"));
    // Selecting all partial entries adds the lossy file, which is why the next step asks about one
    // kept file.
    clickOn("#freePartialAll");
    clickOn("#freeConfirm");
    assertEquals("Move 1 kept file to the Trash? Not everything in it is in the archive.", text("#keptConfirmText"));
    clickOn("#keptConfirm");
    waitUntil(() -> lookup("#startOver").tryQuery().map(n -> n.isVisible()).orElse(false));
    // Two files means the stored chat plus the confirmed lossy one.
    assertTrue(text("#doneFree").startsWith("Moved 2 files ("), text("#doneFree"));
    try (Stream<Path> trash = Files.list(tmp.resolve("trash"))) {
      // Sorted so the check does not depend on the order the directory lists its entries in.
      assertEquals(List.of("WhatsApp Chat with Cy.txt", "message_1.json"),
          trash.map(p -> p.getFileName().toString()).sorted().toList());
    }
    assertFalse(Files.exists(clean) || Files.exists(lossy));

    clickOn("#openLibrary");
    // The library's conversations folder is expected in the open log.
    waitOpened(tmp.resolve("library/conversations").toString());

    clickOn("#startOver");
    assertTrue(sources().isEmpty());
    // After starting over, the source list is empty and the first step is marked current again.
    assertTrue(lookup("#step0").queryLabeled().getStyleClass().contains("step-current"));
  }

  @Test
  void theReportIsSavedAsAWorkbookOrCsv() throws Exception {
    runPlan();
    Path xlsx = tmp.resolve("report.xlsx");
    Path csv = tmp.resolve("report.csv");
    // The extension of each path picks the format, .xlsx or .csv.
    interact(() -> app.writeReport(xlsx));
    interact(() -> app.writeReport(csv));
    String text = Files.readString(csv);
    assertTrue(text.contains("Safe to move," + clean), text);
    // The status label holds a comma, so CSV quoting wraps it in double quotes.
    assertTrue(text.contains("\"Kept, but could be moved\"," + lossy + ",93,1 entry is not a message"), text);
    try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
      // Row 0 holds the headers, so row 1, cell 1 is the path of the first file.
      assertEquals(clean.toString(), book.getSheet("Files").getRow(1).getCell(1).getStringCellValue());
      assertEquals("Source", book.getSheet("Run").getRow(3).getCell(0).getStringCellValue());
    }
  }
}
