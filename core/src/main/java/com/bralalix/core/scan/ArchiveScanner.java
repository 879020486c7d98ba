package com.bralalix.core.scan;

import com.github.junrar.Archive;

import com.bralalix.core.i18n.Messages;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;

/**
 * Collects files for an import: walks folders and, when a file is an archive (ZIP, 7z, RAR, TAR
 * and its gzip/bzip2/xz variants, or a single .gz, .bz2 or .xz file), extracts it to a temp folder
 * and scans that too. Archives nested inside are unpacked recursively up to a depth limit, with a
 * path-escape fence and size and entry caps.
 *
 * <p>Entries that cannot be read during a walk are skipped and reported rather than failing the
 * whole import. Recognised Windows system directories are never entered.
 */
public final class ArchiveScanner {

  /**
   * These caps are shared by every archive this instance unpacks, not applied per archive. 8L
   * keeps the product a long: 8,589,934,592 bytes would overflow an int.
   */
  private static final int MAX_NESTING = 8;
  private static final long MAX_EXTRACT_BYTES = 8L * 1024 * 1024 * 1024; // 8 GiB total
  private static final int MAX_ENTRIES = 200_000;

  /** Max skipped items reported one by one; the rest are only counted. */
  private static final int MAX_SKIP_REPORTS = 20;

  private final Predicate<Path> skipFilter;
  private final Consumer<String> messageSink;

  /**
   * These counters are never reset, so budgets and skip counts span all scan calls on this
   * instance. tempRoot is created on the first archive and shared by later ones.
   */
  private Path tempRoot;
  private long extractedBytes;
  private int entryCount;
  private int skippedFolders;
  private int skippedFiles;

  /** Scanned file paths plus the temp root (or null) so callers can clean up. */
  public record ScanResult(List<Path> files, Path root) {
    /** Best-effort removal of the extraction temp dir. */
    public void deleteRecursively() {
      if (root == null) return;
      try (Stream<Path> walk = Files.walk(root)) {
        // Reverse order deletes children before their parent, since a directory must be empty
        // before it can be deleted.
        walk.sorted(Comparator.reverseOrder())
            .forEach(
                p -> {
                  try {
                    Files.deleteIfExists(p);
                  } catch (IOException ignored) {
                    // Best-effort.
                  }
                });
      } catch (IOException | RuntimeException ignored) {
        // The extraction directory may already be gone, or its walk failed: nothing to clean.
      }
    }
  }

  /**
   * @param skipFilter paths that are collected as they are and never unpacked
   * @param messageSink receives progress messages
   */
  public ArchiveScanner(Predicate<Path> skipFilter, Consumer<String> messageSink) {
    // A null filter skips nothing and a null sink drops messages.
    this.skipFilter = skipFilter == null ? p -> false : skipFilter;
    this.messageSink = messageSink == null ? m -> {} : messageSink;
  }

  /** Observes every regular file a folder walk encounters, before it is collected or unpacked. */
  private Consumer<Path> fileVisitor = p -> {};

  /**
   * Only files met during folder walks reach the visitor, including unpacked ones. A dropped
   * regular file goes straight to collectFile and is never passed to it.
   */
  public ArchiveScanner setFileVisitor(Consumer<Path> fileVisitor) {
    this.fileVisitor = fileVisitor == null ? p -> {} : fileVisitor;
    return this;
  }

  public ScanResult scan(List<Path> dropped) throws IOException {
    List<Path> out = new ArrayList<>();
    // Paths that are neither directories nor regular files, including missing ones, are silently
    // ignored.
    for (Path p : dropped) collect(p, out, 0);
    // root is null when no archive was unpacked.
    return new ScanResult(out, tempRoot);
  }

  private void collect(Path p, List<Path> out, int depth) throws IOException {
    if (Files.isDirectory(p)) {
      Files.walkFileTree(
          p,
          new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
              // Never descend into Windows system directories.
              return isSkippedDirectory(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
              // Without FOLLOW_LINKS the attributes describe the link itself, so symbolic links
              // and special files are neither collected nor reported.
              if (attrs.isRegularFile()) {
                fileVisitor.accept(file);
                try {
                  // Catching per file keeps one bad archive or filter exception from ending the
                  // rest of the walk.
                  collectFile(file, out, depth);
                } catch (IOException | RuntimeException e) {
                  recordSkip(file, e);
                }
              }
              return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
              // Unreadable entry: report it and go on.
              recordSkip(file, exc);
              return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
              // A directory that couldn't be listed is reported and skipped rather than aborting.
              if (exc != null) recordSkip(dir, exc);
              return FileVisitResult.CONTINUE;
            }
          });
    } else if (Files.isRegularFile(p)) {
      collectFile(p, out, depth);
    }
  }

  /** Windows system directories the scan must never descend into, by file-name. */
  private static boolean isSkippedDirectory(Path dir) {
    Path name = dir.getFileName();
    // A filesystem root has no file name and is always entered.
    if (name == null) return false;
    return switch (name.toString().toLowerCase(Locale.ROOT)) {
      case "$recycle.bin", "$winreagent", "$sysreset", "system volume information", "config.msi" ->
          true;
      default -> false;
    };
  }

  /** Counts and reports one unreadable folder or file; reporting stops after a cap. */
  private void recordSkip(Path path, Exception cause) {
    // The check runs after the failure; a path whose type cannot be read counts as a file.
    boolean isDir = Files.isDirectory(path);
    if (isDir) skippedFolders++;
    else skippedFiles++;
    int total = skippedFolders + skippedFiles;
    // The first 20 items are reported one by one and the 21st adds a single "more" message. Later
    // items are only counted.
    if (total <= MAX_SKIP_REPORTS) {
      String reason =
          cause instanceof AccessDeniedException
              ? Messages.translate("scan.permissionDenied")
              : cause.getClass().getSimpleName();
      messageSink.accept(
          Messages.translate(
              "scan.skippedItem",
              Messages.translate(isDir ? "scan.folder" : "scan.file"),
              reason,
              path));
    } else if (total == MAX_SKIP_REPORTS + 1) {
      messageSink.accept(Messages.translate("scan.moreSkipped"));
    }
  }

  /** Number of inaccessible folders skipped during the scans this instance ran. */
  public int skippedFolderCount() {
    return skippedFolders;
  }

  /** Number of inaccessible files skipped during the scans this instance ran. */
  public int skippedFileCount() {
    return skippedFiles;
  }

  /** Total inaccessible items (folders + files) skipped during the scans this instance ran. */
  public int skippedCount() {
    return skippedFolders + skippedFiles;
  }

  /** Breakdown of the skipped items for the report, or empty when nothing was skipped. */
  public String describeSkipped() {
    if (skippedCount() == 0) return "";
    String folders =
        skippedFolders == 0
            ? null
            : Messages.translate(
                skippedFolders == 1 ? "scan.folders.one" : "scan.folders.many", skippedFolders);
    String files =
        skippedFiles == 0
            ? null
            : Messages.translate(
                skippedFiles == 1 ? "scan.files.one" : "scan.files.many", skippedFiles);
    String listing;
    if (folders == null) listing = files;
    else if (files == null) listing = folders;
    else listing = Messages.translate("scan.skipped.and", folders, files);
    // For example, 1 folder and 3 files join through "scan.skipped.and", and the outer key is
    // "many" because the total is 4.
    return Messages.translate(
        skippedCount() == 1 ? "scan.skipped.one" : "scan.skipped.many", listing);
  }

  private void collectFile(Path p, List<Path> out, int depth) throws IOException {
    // Filtered paths are kept as they are even when their names look like archives.
    if (skipFilter.test(p)) {
      out.add(p);
      return;
    }
    // Depth 0 is a dropped path. An archive found at depth 7 is unpacked into depth 8, where
    // archives are collected unopened.
    ArchiveType type = depth < MAX_NESTING ? detectArchiveType(p) : null;
    if (type == null) {
      out.add(p);
      return;
    }

    messageSink.accept(Messages.translate("scan.unpacking", p.getFileName()));
    Path dest = createScanDir(p);
    try {
      extractArchive(p, type, dest);
    } catch (Exception e) {
      messageSink.accept("  " + Messages.translate("scan.unpackFailed", p.getFileName(), e.getMessage()));
      return;
    }
    // Unpacked content goes through the same walk, skip rules and reporting, one level deeper.
    collect(dest, out, depth + 1);
  }

  private enum ArchiveType {
    ZIP,
    SEVENZ,
    RAR,
    TAR,
    TAR_GZ,
    TAR_BZ2,
    TAR_XZ,
    GZ,
    BZ2,
    XZ
  }

  /**
   * Asks for a password. {@code wrongRetry} is false on the first request and true when a
   * password was already tried and failed. Return null or an empty array to give up on the
   * archive.
   */
  @FunctionalInterface
  public interface PasswordProvider {
    char[] ask(Path archive, boolean wrongRetry);
  }

  /** Compound tar suffixes are matched before plain .tar and the single-file compressors. */
  private static ArchiveType detectArchiveType(Path p) {
    String l = p.getFileName().toString().toLowerCase(Locale.ROOT);
    // Compound suffixes must be tested before ".gz", ".bz2" and ".xz". Otherwise x.tar.gz would
    // decompress to a single x.tar and spend an extra nesting level.
    if (l.endsWith(".tar.gz") || l.endsWith(".tgz")) return ArchiveType.TAR_GZ;
    if (l.endsWith(".tar.bz2") || l.endsWith(".tbz2") || l.endsWith(".tbz")) return ArchiveType.TAR_BZ2;
    if (l.endsWith(".tar.xz") || l.endsWith(".txz")) return ArchiveType.TAR_XZ;
    if (l.endsWith(".tar")) return ArchiveType.TAR;
    if (l.endsWith(".zip")) return ArchiveType.ZIP;
    if (l.endsWith(".7z")) return ArchiveType.SEVENZ;
    if (l.endsWith(".rar")) return ArchiveType.RAR;
    if (l.endsWith(".gz")) return ArchiveType.GZ;
    if (l.endsWith(".bz2")) return ArchiveType.BZ2;
    if (l.endsWith(".xz")) return ArchiveType.XZ;
    return null;
  }

  private void extractArchive(Path archive, ArchiveType type, Path dest) throws IOException {
    switch (type) {
      // Only ZIP, 7z and RAR go through password prompting; the tar and single-stream formats
      // never ask.
      case ZIP -> extractWithRetry(archive, dest, this::extractZip);
      case SEVENZ -> extractWithRetry(archive, dest, this::extractSevenZip);
      case RAR -> extractWithRetry(archive, dest, this::extractRar);
      case TAR -> extractTarStream(new BufferedInputStream(Files.newInputStream(archive)), dest);
      case TAR_GZ -> extractTarStream(ArchiveExtractor.openBuffered(archive, GzipCompressorInputStream::new), dest);
      case TAR_BZ2 -> extractTarStream(ArchiveExtractor.openBuffered(archive, BZip2CompressorInputStream::new), dest);
      case TAR_XZ -> extractTarStream(ArchiveExtractor.openBuffered(archive, XZCompressorInputStream::new), dest);
      // The single output file is named after the archive without its extension, so notes.txt.gz
      // becomes notes.txt.
      case GZ ->
          extractSingleStream(
              ArchiveExtractor.openBuffered(archive, GzipCompressorInputStream::new),
              dest,
              stripArchiveExtension(archive, ".gz"));
      case BZ2 ->
          extractSingleStream(
              ArchiveExtractor.openBuffered(archive, BZip2CompressorInputStream::new),
              dest,
              stripArchiveExtension(archive, ".bz2"));
      case XZ ->
          extractSingleStream(
              ArchiveExtractor.openBuffered(archive, XZCompressorInputStream::new),
              dest,
              stripArchiveExtension(archive, ".xz"));
    }
  }

  private void extractTarStream(InputStream raw, Path dest) throws IOException {
    try (TarArchiveInputStream tar = new TarArchiveInputStream(raw)) {
      TarArchiveEntry entry;
      while ((entry = tar.getNextEntry()) != null) {
        if (entry.isDirectory()) continue;
        writeEntry(tar, dest, entry.getName());
      }
    }
  }

  private void extractSingleStream(InputStream in, Path dest, String entryName)
      throws IOException {
    try (in) {
      writeEntry(in, dest, entryName);
    }
  }

  private PasswordProvider passwordProvider;

  public ArchiveScanner setPasswordProvider(PasswordProvider passwordProvider) {
    this.passwordProvider = passwordProvider;
    return this;
  }

  /** The archive is encrypted and the password given (or absent) didn't open it. */
  private static final class PasswordNeededException extends Exception {
    private static final long serialVersionUID = 1L;
  }

  @FunctionalInterface
  private interface Extractor {
    void extract(Path archive, Path dest, char[] password)
        throws IOException, PasswordNeededException;
  }

  private char[] requestPassword(Path archive, boolean wrongRetry) {
    if (passwordProvider == null) return null;
    char[] password = passwordProvider.ask(archive, wrongRetry);
    // An empty array means giving up, the same as null.
    return password == null || password.length == 0 ? null : password;
  }

  /**
   * Runs an extraction, asking for a password and retrying while the archive needs one. Returns
   * false when no password was given.
   */
  private boolean extractWithRetry(Path archive, Path dest, Extractor op)
      throws IOException {
    char[] password = null;
    while (true) {
      try {
        op.extract(archive, dest, password);
        return true;
      } catch (PasswordNeededException e) {
        // The first prompt gets false; every prompt after a tried password gets true.
        boolean wrongRetry = password != null;
        password = requestPassword(archive, wrongRetry);
        if (password == null) {
          messageSink.accept(
              "  " + Messages.translate(wrongRetry ? "scan.badPassword" : "scan.noPassword",
                  archive.getFileName()));
          // Returning normally lets collectFile walk dest, so it is emptied first to keep a
          // partial extraction out of the results.
          deleteTree(dest);
          return false;
        }
        deleteTree(dest); // retry starts from an empty directory
      }
    }
  }

  /** Removes scan folders in the temp directory that are older than a day. */
  public static void cleanupTempDirs() {
    Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int.
    long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
    try (Stream<Path> entries = Files.list(tmp)) {
      entries
          .filter(p -> p.getFileName().toString().startsWith("attic-scan-"))
          .filter(p -> isOldScanDir(p, cutoff))
          .forEach(p -> new ScanResult(List.of(), p).deleteRecursively());
    } catch (IOException | RuntimeException ignored) {
      // Best-effort housekeeping.
    }
  }

  private static boolean isOldScanDir(Path p, long cutoff) {
    try {
      return Files.isDirectory(p) && Files.getLastModifiedTime(p).toMillis() < cutoff;
    } catch (IOException e) {
      return false;
    }
  }

  /** Deletes everything strictly under {@code dir}, keeping {@code dir} itself. */
  private static void deleteTree(Path dir) {
    try (Stream<Path> walk = Files.walk(dir)) {
      // Reverse order empties subdirectories before deleting them; the filter keeps dir itself for
      // the next attempt.
      walk.sorted(Comparator.reverseOrder())
          .filter(q -> !q.equals(dir))
          .forEach(
              q -> {
                try {
                  Files.deleteIfExists(q);
                } catch (IOException ignored) {
                  // Best-effort.
                }
              });
    } catch (IOException | RuntimeException ignored) {
      // Best-effort retry housekeeping.
    }
  }

  private void extractZip(Path archive, Path dest, char[] password)
      throws IOException, PasswordNeededException {
    boolean encrypted = false;
    try (ZipFile zip = new ZipFile(archive.toFile())) {
      // Encryption is known before any entry is read, so a missing password fails before anything
      // is written.
      encrypted = zip.isEncrypted();
      if (encrypted) {
        if (password == null) throw new PasswordNeededException();
        zip.setPassword(password);
      }
      for (FileHeader header : zip.getFileHeaders()) {
        if (header.isDirectory()) continue;
        try (InputStream in = zip.getInputStream(header)) {
          writeEntry(in, dest, header.getFileName());
        }
      }
    } catch (ZipException e) {
      // A failure of an encrypted archive opened with a password counts as a wrong password.
      if (encrypted && password != null) throw new PasswordNeededException();
      throw new IOException(e.getMessage(), e);
    }
  }

  private void extractSevenZip(Path archive, Path dest, char[] password)
      throws IOException, PasswordNeededException {
    SevenZFile.Builder builder = SevenZFile.builder().setPath(archive);
    if (password != null) builder.setPassword(password);
    try (SevenZFile sevenZ = builder.get()) {
      SevenZArchiveEntry entry;
      while ((entry = sevenZ.getNextEntry()) != null) {
        if (entry.isDirectory()) continue;
        // The stream reads whichever entry is current, so writeEntry must consume it before the
        // next getNextEntry call.
        writeEntry(new SevenZEntryStream(sevenZ), dest, entry.getName());
      }
    } catch (PasswordRequiredException e) {
      throw new PasswordNeededException();
    } catch (IOException | RuntimeException e) {
      // With a password given, any failure but the size cap counts as a wrong password, so ask again.
      if (password != null && extractedBytes <= MAX_EXTRACT_BYTES) throw new PasswordNeededException();
      throw e;
    }
  }

  /** Routes RAR extraction through the bundled unrar binary when it is available, else junrar. */
  static boolean useExternalUnrar = true;

  private static Path unrarPath;

  private void extractRar(Path archive, Path dest, char[] password)
      throws IOException, PasswordNeededException {
    Path unrar = useExternalUnrar ? locateUnrar() : null;
    if (unrar != null) extractWithUnrar(unrar, archive, dest, password);
    else extractRarLibrary(archive, dest, password);
  }

  /**
   * Copies the bundled unrar binary to a temp file once per JVM; null on non-Windows systems,
   * when none is bundled, or when the copy fails.
   */
  private static synchronized Path locateUnrar() {
    // A cached copy is reused only while the file still exists; otherwise it is copied again.
    // Synchronisation makes concurrent scanners share one copy.
    if (unrarPath != null && Files.exists(unrarPath)) return unrarPath;
    if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
      return null;
    try (InputStream in =
        ArchiveScanner.class.getResourceAsStream("/com/bralalix/core/tools/unrar.exe")) {
      if (in == null) return null;
      Path extracted = Files.createTempFile("bralalix-unrar-", ".exe");
      Files.copy(in, extracted, StandardCopyOption.REPLACE_EXISTING);
      // The copy is removed at normal JVM exit.
      extracted.toFile().deleteOnExit();
      unrarPath = extracted;
      return extracted;
    } catch (Exception e) {
      return null;
    }
  }

  private void extractWithUnrar(Path unrar, Path archive, Path dest, char[] password)
      throws IOException, PasswordNeededException {
    // unrar receives the password on the command line.
    List<String> command = new ArrayList<>();
    command.add(unrar.toString());
    command.add("x");
    // -o+ overwrites existing files and -y answers prompts. -p- stops unrar from waiting for a
    // typed password, and -idq keeps the output quiet.
    command.add("-o+");
    command.add("-y");
    command.add(password == null ? "-p-" : "-p" + new String(password));
    command.add("-idq");
    command.add(archive.toString());
    // The trailing separator makes unrar treat dest as the target folder.
    command.add(dest.toString() + File.separator);
    Process process =
        new ProcessBuilder(command).redirectErrorStream(true).start();
    String diagnostics;
    // Output is drained before waitFor so a full pipe cannot stall unrar. The merged error stream
    // means this one read covers both streams.
    try (InputStream unrarOut = process.getInputStream()) {
      diagnostics = new String(unrarOut.readAllBytes(), StandardCharsets.UTF_8);
    }
    // Collapsing whitespace turns multi-line output into a single message.
    diagnostics = diagnostics.replaceAll("\\s+", " ").trim();
    int code;
    try {
      code = process.waitFor();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("rar: interrupted");
    }
    if (code == 0) {
      checkExtractedSize(dest); // unrar's output bypasses writeEntry's caps
      return;
    }
    // Exit code 11, or any output mentioning a password, leads to another password prompt.
    if (code == 11 || diagnostics.toLowerCase(Locale.ROOT).contains("password"))
      throw new PasswordNeededException();
    throw new IOException("rar: " + (diagnostics.isBlank() ? "unrar exit " + code : diagnostics));
  }

  private void extractRarLibrary(Path archive, Path dest, char[] password)
      throws IOException, PasswordNeededException {
    try (Archive rar =
        password == null ? new Archive(archive.toFile()) : new Archive(archive.toFile(), new String(password))) {
      // The archive-level flag and the per-header flag are both checked, since either one can mark
      // encryption.
      if (rar.isEncrypted() && password == null) throw new PasswordNeededException();
      com.github.junrar.rarfile.FileHeader header;
      while ((header = rar.nextFileHeader()) != null) {
        if (header.isDirectory()) continue;
        if (header.isEncrypted() && password == null) throw new PasswordNeededException();
        Path out = resolveEntryPath(dest, header.getFileName());
        if (out == null) continue;
        Files.createDirectories(out.getParent());
        if (!chargeEntries(1)) return; // stop once the entry cap is exceeded
        try (OutputStream os = Files.newOutputStream(out)) {
          // Bytes junrar writes are charged against the shared size cap as they arrive.
          rar.extractFile(header, new CountingOutputStream(os));
        } catch (Exception e) {
          throw new IOException(e.getMessage(), e);
        }
      }
    } catch (PasswordNeededException e) {
      throw e;
    } catch (Exception e) {
      // Any failure but the size cap with a password given, or one mentioning a password or
      // encryption, is taken as a password problem.
      String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
      if ((password != null && extractedBytes <= MAX_EXTRACT_BYTES) || msg.contains("password") || msg.contains("encrypt"))
        throw new PasswordNeededException();
      throw new IOException("rar: " + e.getMessage(), e);
    }
  }

  /**
   * Charges the files the unrar binary extracted against the entry and size caps, which
   * writeEntry's per-write accounting cannot see.
   */
  private void checkExtractedSize(Path dest) throws IOException {
    try (Stream<Path> walk = Files.walk(dest)) {
      // A plain loop over the iterator lets Files.size throw IOException and lets the loop stop
      // early, which forEach with a lambda would not allow.
      for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
        // Once the entry cap is exceeded counting stops; files unrar already wrote stay on disk.
        if (!chargeEntries(1)) return;
        extractedBytes += Files.size(p);
        if (extractedBytes > MAX_EXTRACT_BYTES) throw new IOException("extraction exceeds size cap");
      }
    }
  }

  /**
   * Streams one archive entry into the destination, counted against the entry and size caps.
   * Entries whose path would escape {@code dest}, or beyond the entry cap, are skipped.
   */
  private void writeEntry(InputStream in, Path dest, String name) throws IOException {
    Path out = resolveEntryPath(dest, name);
    if (out == null) return; // path escape
    // Past the entry cap entries are skipped rather than failing, so the remaining entries are
    // still read but not written.
    if (!chargeEntries(1)) return;
    Files.createDirectories(out.getParent());
    byte[] buf = new byte[65_536];
    try (OutputStream os = Files.newOutputStream(out)) {
      int n;
      while ((n = in.read(buf)) > 0) {
        extractedBytes += n;
        // The check runs before the write, so the chunk that crosses the total cap is never
        // written. The exception then aborts the whole archive.
        if (extractedBytes > MAX_EXTRACT_BYTES)
          throw new IOException("extraction exceeds size cap");
        os.write(buf, 0, n);
      }
    }
  }

  /**
   * Zip-slip fence on untrusted entry names: resolves {@code name} under {@code dest}, or returns
   * null when the normalised path would escape {@code dest} (absolute paths, ".." segments).
   */
  private static Path resolveEntryPath(Path dest, String name) {
    // Backslashes become slashes so names written with Windows separators are fenced too. For
    // example, "..\x" normalises to a sibling of dest and is rejected, and an absolute name
    // resolves outside dest.
    Path out = dest.resolve(name.replace('\\', '/')).normalize();
    // Path.startsWith compares whole name elements, so a sibling such as "dest-old" does not count
    // as inside "dest".
    return out.startsWith(dest.normalize()) ? out : null;
  }

  /** Charges {@code n} entries against the extraction budget; false once the cap is exceeded. */
  private boolean chargeEntries(int n) {
    entryCount += n;
    return entryCount <= MAX_ENTRIES;
  }

  private Path createScanDir(Path archive) throws IOException {
    if (tempRoot == null) tempRoot = Files.createTempDirectory("attic-scan-");
    // For example, "my chat.zip" becomes the prefix "my_chat.zip-" plus a random suffix. Replacing
    // characters also keeps separators out of the name.
    return Files.createTempDirectory(tempRoot, sanitizeName(archive.getFileName().toString()) + "-");
  }

  private static String sanitizeName(String name) {
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private static String stripArchiveExtension(Path archive, String ext) {
    String l = archive.getFileName().toString();
    // Removal goes by length, so "LOG.GZ" gives "LOG". A name that is only the extension, such as
    // ".gz", leaves nothing, so "content" is used.
    return l.length() > ext.length() ? l.substring(0, l.length() - ext.length()) : "content";
  }

  private static BufferedInputStream openBuffered(Path p) throws IOException {
    return new BufferedInputStream(Files.newInputStream(p));
  }

  /** Exposes the current entry of a SevenZFile as an InputStream for writeEntry. */
  private static final class SevenZEntryStream extends InputStream {
    private final SevenZFile archive;

    SevenZEntryStream(SevenZFile archive) {
      this.archive = archive;
    }

    @Override
    public int read() throws IOException {
      return archive.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      return archive.read(b, off, len);
    }
  }

  /** Counts bytes against the extraction cap for entries streamed out of junrar. */
  private final class CountingOutputStream extends OutputStream {
    private final OutputStream delegate;

    CountingOutputStream(OutputStream delegate) {
      this.delegate = delegate;
    }

    @Override
    public void write(int b) throws IOException {
      charge(1);
      delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      charge(len);
      delegate.write(b, off, len);
    }

    private void charge(int n) throws IOException {
      extractedBytes += n;
      if (extractedBytes > MAX_EXTRACT_BYTES) throw new IOException("extraction exceeds size cap");
    }
  }
}
