/*
 * Builds a report in memory and writes it out in one call. setRun and setLog replace their
 * section, while addItem and addMoves append rows. Labels are translated through Messages when
 * each method runs. write then gives each of the four sections a leading row and renders them as
 * CSV text or as Apache POI sheets. Sizes stay as Long values, so spreadsheet cells come out
 * numeric.
 */
package com.bralalix.core.report;

import com.bralalix.core.i18n.Messages;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The "Save report" file: the run, the plan's rows, the free-up moves and the log, as an Excel
 * workbook (one sheet a section) or, for a name ending in {@code .csv}, as CSV (one section after
 * another).
 */
public final class Report {

    /** The time format used in the report and the log header. */
    public static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The pattern has no colons, which Windows does not allow in file names.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss");

    /** One free-up outcome: moved to the trash or not, with why. */
    public record ReportRow(ZonedDateTime time, boolean moved, Path path, long size, String reason) {}

    private final String title;
    private final String trashLabel;
    /**
     * Each inner list is one row, and its cells are Strings or Longs.
     */
    private final List<List<Object>> run = new ArrayList<>();
    private final List<List<Object>> items = new ArrayList<>();
    private final List<List<Object>> moves = new ArrayList<>();
    /**
     * Stays empty until setLog is called, so the log section then has no rows.
     */
    private String log = "";

    public Report(String title, String trashLabel) {
        this.title = title;
        this.trashLabel = trashLabel;
    }

    /** The suggested file name, without extension. */
    public static String fileName(String app, ZonedDateTime stamp) {
        return app + "-report-" + stamp.format(FILE_STAMP);
    }

    public void setRun(ZonedDateTime started, ZonedDateTime finished, List<String> sources,
                       String library, String result) {
        // Clearing first makes a second call replace the run rows rather than add to them.
        run.clear();
        run.add(List.of(Messages.translate("report.run.started"), time(started)));
        run.add(List.of(Messages.translate("report.run.finished"), time(finished)));
        // Each source gets its own labelled row, and an empty list adds none.
        for (String source : sources) {
            run.add(List.of(Messages.translate("report.run.source"), source));
        }
        run.add(List.of(Messages.translate("report.run.library"), library));
        run.add(List.of(Messages.translate("report.run.result"), result));
    }

    /** A row of the plan: safe, movable-kept or staying. */
    public void addItem(String group, Path path, long size, String reason) {
        // The size cell is a Long, or translated text when the size is negative.
        items.add(List.of(group, path.toString(), size(size), reason));
    }

    public void addMoves(List<ReportRow> rows) {
        for (ReportRow r : rows) {
            // A moved row names the trash label in its outcome. Otherwise it gets the translated
            // "not moved" text.
            moves.add(List.of(time(r.time()), r.moved() ? Messages.translate("report.moved", trashLabel)
                    : Messages.translate("report.notMoved"), r.path().toString(), size(r.size()), r.reason()));
        }
    }

    public void setLog(String log) {
        this.log = log == null ? "" : log;
    }

    /** Writes CSV for a name ending in .csv, else an .xlsx workbook. */
    public void write(Path file) throws IOException {
        List<String> names = List.of(Messages.translate("report.sheet.run"),
                Messages.translate("report.sheet.files"), Messages.translate("report.sheet.moves"),
                Messages.translate("report.sheet.log"));
        // This order must match names, since section i is written under name i. The run section
        // starts with the title and an empty cell. Log lines become one-cell rows with no heading
        // row.
        List<List<List<Object>>> sections = List.of(section(List.of(title, ""), run),
                section(header("report.col.group", "report.col.path", "report.col.size", "report.col.reason"), items),
                section(header("report.col.time", "report.col.outcome", "report.col.path", "report.col.size",
                        "report.col.reason"), moves),
                log.lines().map(line -> List.<Object>of(line)).toList());
        // Only the suffix decides the format, so "REPORT.CSV" gives CSV and any other name gives a
        // workbook.
        if (file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".csv")) {
            StringBuilder csv = new StringBuilder();
            for (int i = 0; i < sections.size(); i++) {
                // Every section after the first is preceded by a blank line, and its name gets a
                // line of its own.
                csv.append(i == 0 ? "" : "\r\n").append(csvCell(names.get(i))).append("\r\n");
                for (List<Object> row : sections.get(i)) {
                    for (int c = 0; c < row.size(); c++) {
                        // String.valueOf writes Long sizes as plain digits.
                        csv.append(c == 0 ? "" : ",").append(csvCell(String.valueOf(row.get(c))));
                    }
                    csv.append("\r\n");
                }
            }
            // By default writeString creates the file or truncates an existing one.
            Files.writeString(file, csv, StandardCharsets.UTF_8);
            return;
        }
        // Both resources are closed in reverse order, so the stream closes before the workbook.
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            for (int i = 0; i < sections.size(); i++) {
                Sheet sheet = book.createSheet(names.get(i));
                int r = 0;
                for (List<Object> values : sections.get(i)) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < values.size(); c++) {
                        // Only Long values become numeric cells; everything else is written as
                        // text.
                        if (values.get(c) instanceof Long n) {
                            row.createCell(c).setCellValue(n);
                        } else {
                            row.createCell(c).setCellValue(String.valueOf(values.get(c)));
                        }
                    }
                }
            }
            book.write(out);
        }
    }

    private static List<List<Object>> section(List<Object> header, List<List<Object>> rows) {
        List<List<Object>> all = new ArrayList<>();
        // The heading row always comes first.
        all.add(header);
        all.addAll(rows);
        return all;
    }

    private static List<Object> header(String... keys) {
        return Arrays.stream(keys).<Object>map(Messages::translate).toList();
    }

    private static String time(ZonedDateTime t) {
        // A null time gives an empty cell.
        return t == null ? "" : t.format(TIMESTAMP);
    }

    /** A size in bytes, or the word for unknown when it is negative. */
    private static Object size(long bytes) {
        // For example, 2048 stays a Long and becomes a numeric cell, while -1 becomes the
        // translated word for unknown.
        return bytes < 0 ? Messages.translate("report.unknown") : (Object) bytes;
    }

    private static String csvCell(String value) {
        // Quoting applies only when needed, and inner quotes are doubled. For example, a"b becomes
        // "a""b", and a,b becomes "a,b".
        return value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
