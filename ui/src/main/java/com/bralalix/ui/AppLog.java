/*
 * Appends timestamped lines to a log file in the user's home folder, each tagged INFO, WARN or
 * ERROR. start, warn and error all pass through one synchronized write, so two lines from these
 * methods never interleave. write swallows I/O and runtime failures, so logging never interrupts
 * the caller.
 */
package com.bralalix.ui;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** The program's log file, {@code ~/.bralalix/bralalix.log}. Never throws. */
final class AppLog {

  private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private AppLog() {
  }

  static Path file() {
    // Built on each call from user.home, so the path follows the property's current value.
    return Path.of(System.getProperty("user.home"), ".bralalix", "bralalix.log");
  }

  static void start(String version) {
    write("INFO", "BralaLix " + version + " started on " + System.getProperty("os.name")
        + ", Java " + System.getProperty("java.version"));
  }

  static void warn(String message) {
    write("WARN", message);
  }

  static void error(Throwable error) {
    StringWriter trace = new StringWriter();
    // The full stack trace, causes included, becomes one multi-line entry. stripTrailing drops the
    // final newline so the entry ends with write's single newline.
    error.printStackTrace(new PrintWriter(trace));
    write("ERROR", trace.toString().stripTrailing());
  }

  private static synchronized void write(String level, String message) {
    try {
      // Creating the folder on every write lets logging work on first run, or after the folder has
      // been removed.
      Files.createDirectories(file().getParent());
      Files.writeString(file(), LocalDateTime.now().format(STAMP) + " " + level + " " + message + "\n",
          StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException | RuntimeException ignored) {
      // a log that cannot be written must not stop the program
    }
  }
}
