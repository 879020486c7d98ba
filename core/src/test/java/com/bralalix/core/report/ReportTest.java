/*
 * Builds one Report with a run section, two file items, two trash moves and a two-line log. It
 * writes the report once as CSV and once as XLSX, choosing the format from the target file's
 * extension. Both outputs must hold the same values, section by section.
 */
package com.bralalix.core.report;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportTest {

    @TempDir Path tmp;

    /**
     * A fixed UTC time keeps the formatted timestamps and the file name predictable.
     */
    private static final ZonedDateTime T0 = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneOffset.UTC);

    private static Report report() {
        Report report = new Report("BralaLix 1.0", "Trash");
        report.setRun(T0, T0.plusMinutes(1), List.of("/in/chats, one.zip"), "/lib", "Done: 3 added");
        report.addItem("Safe", Path.of("/in/a.txt"), 12, "");
        // A size of -1 is written as unknown in both formats.
        report.addItem("Stays", Path.of("/in/b.db"), -1, "Damaged");
        report.addMoves(List.of(new Report.ReportRow(T0, true, Path.of("/in/a.txt"), 12, ""),
                new Report.ReportRow(T0, false, Path.of("/in/c \"x\".txt"), -1, "No longer there")));
        report.setLog("line one\nline two");
        return report;
    }

    @Test
    void csvHoldsEverySectionInOrder() throws Exception {
        Path csv = tmp.resolve("r.csv");
        report().write(csv);
        List<String> lines = Files.readAllLines(csv);
        // Sections are separated by a blank line, and the two log lines become two rows. A field
        // holding a comma or quote is wrapped in quotes, with inner quotes doubled, so c "x".txt
        // becomes "/in/c ""x"".txt".
        assertEquals(List.of("Run", "BralaLix 1.0,", "Started,2024-05-06 07:08:09", "Finished,2024-05-06 07:09:09",
                "Source,\"/in/chats, one.zip\"", "Archive folder,/lib", "Result,Done: 3 added", "",
                "Files", "Group,Path,Size (bytes),Reason", "Safe,/in/a.txt,12,", "Stays,/in/b.db,unknown,Damaged", "",
                "Moved to trash", "Time,Outcome,Path,Size (bytes),Reason",
                "2024-05-06 07:08:09,Moved to the Trash,/in/a.txt,12,",
                "2024-05-06 07:08:09,Not moved,\"/in/c \"\"x\"\".txt\",unknown,No longer there", "",
                "Log", "line one", "line two"), lines);
    }

    @Test
    void xlsxHoldsTheSameValuesASheetASection() throws Exception {
        Path xlsx = tmp.resolve("r.xlsx");
        report().write(xlsx);
        try (XSSFWorkbook book = new XSSFWorkbook(Files.newInputStream(xlsx))) {
            // One sheet per section: Run, Files, Moved to trash and Log. Files and Moved to trash
            // start with a header row, so their data begins at row 1.
            assertEquals(4, book.getNumberOfSheets());
            Sheet files = book.getSheet("Files");
            // Known sizes are numeric cells; unknown ones are text.
            assertEquals(12.0, files.getRow(1).getCell(2).getNumericCellValue());
            assertEquals("unknown", files.getRow(2).getCell(2).getStringCellValue());
            Sheet moves = book.getSheet("Moved to trash");
            assertEquals("Not moved", moves.getRow(2).getCell(1).getStringCellValue());
            assertEquals("No longer there", moves.getRow(2).getCell(4).getStringCellValue());
            assertEquals("/in/chats, one.zip", book.getSheet("Run").getRow(3).getCell(1).getStringCellValue());
            assertEquals("line two", book.getSheet("Log").getRow(1).getCell(0).getStringCellValue());
        }
        // fileName joins the prefix and the time as date_time, with no separators inside the time
        // and no extension.
        assertEquals("BralaLix-report-2024-05-06_070809", Report.fileName("BralaLix", T0));
    }
}
