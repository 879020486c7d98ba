/*
 * Turns a mixed list of files and folders into a flat list of files to scan, unpacking archives
 * into per-archive temp directories and walking what comes out as if it were an ordinary folder.
 * scan drives scanPath, which enumerates folders and hands each regular file to processFile;
 * processFile passes the file through or picks a per-format extractor by suffix, then recurses
 * into the extracted tree at depth + 1. Every extractor counts into the same byte and entry
 * fields, so the caps apply across the whole run rather than per archive. Status, error, problem
 * and skip records, the temp root and the temp-dir-to-archive map used by originalArchiveOf all
 * accumulate on the instance, and currentArchive ties problem notes to the archive being extracted
 * at that moment. Cancellation is an unchecked StopException thrown from polling points deep in
 * the loops and turned into a partial result by scan.
 */
package com.bralalix.core.scan;

import com.github.junrar.Archive;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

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
import org.apache.commons.io.function.IOFunction;

import com.bralalix.core.i18n.Messages;

/**
 * Recursively unpacks archive containers (.zip, .7z, .rar, .tar, .tar.gz,
 * .tar.bz2, .tar.xz, .tgz, .tbz2, .tbz, .txz, .gz, .bz2, .xz) into a temp directory so the scanner can treat
 * their contents like ordinary loose files. Nested layouts such as {@code a.zip} inside {@code b.zip} are
 * supported up to {@value #MAX_DEPTH} levels deep.
 *
 * <p>Caps guard against zip bombs: {@value #MAX_TOTAL_BYTES} uncompressed bytes and {@value #MAX_ENTRIES}
 * entries in total across the whole scan, aggregated across every archive and nested level.
 *
 * <p>Non-archive files are returned untouched so callers can mix archives and loose files in the same
 * input list. All temp content lives under a single per-run root, removed explicitly via
 * {@link ExtractionResult#deleteTempDir()} ({@link #cleanupStaleTempDirs()} prunes leftovers from crashed runs).
 */
public final class ArchiveExtractor {

    /** Layers of nesting inspected: archive-inside-archive allowed up to 8 deep. */
    private static final int MAX_DEPTH = 8;
    /** Cap on the total uncompressed bytes written to disk (zip-bomb defense). */
    private static final long MAX_TOTAL_BYTES = 8L * 1024 * 1024 * 1024;
    /** Hard cap on entries actually extracted (zip-bomb defense). */
    public static final int MAX_ENTRIES = 200_000;

    /**
     * Marker added to an archive's problem list when the entry cap cut extraction short;
     * addProblem stores it at most once per archive.
     */
    public static final String ELLIPSIS = "…";
    /** Never abort a scan over skips — list this many, then summarize the rest to keep the flow visible. */
    private static final int MAX_REPORTED_SKIPS = 20;

    /** Files this predicate accepts are passed through as they are, without being unpacked. */
    private final Predicate<Path> keepPredicate;

    /** Sink for "unpacking …" progress notices, so long extractions don't look hung. */
    private final Consumer<String> messages;

    /**
     * Created lazily by the first archive that needs unpacking and reused for every later one; it
     * stays null when the inputs hold no archives, so ExtractionResult.tempDir can be null.
     */
    private Path tempRoot;

    /**
     * The default never cancels, so an extractor without a cancel source runs to completion.
     */
    private BooleanSupplier cancelCheck = () -> false;

    /**
     * Provides the password for an encrypted archive (zip/7z/rar). {@code retry} is {@code true} when a
     * previously supplied password was rejected, so the prompt can say so. Returning {@code null} skips the
     * archive (continue without it). When no provider is installed an encrypted archive is skipped outright.
     */
    @FunctionalInterface
    public interface PasswordProvider {
        /**
         * An empty array is treated like null by askPassword, so it also skips the archive.
         */
        char[] ask(Path archive, boolean retry);
    }

    /**
     * Stays null until setPasswordProvider is called; askPassword then returns null and every
     * encrypted archive ends up locked.
     */
    private PasswordProvider passwordProvider;

    /**
     * @param keepPredicate files it accepts are returned as they are, without being unpacked;
     *                      {@code null} accepts nothing.
     * @param messages      optional progress sink; {@code null} is a no-op.
     */
    public ArchiveExtractor(Predicate<Path> keepPredicate, Consumer<String> messages) {
        // Null arguments are replaced by no-op lambdas so processFile and the progress calls never
        // need a null check.
        this.keepPredicate = keepPredicate == null ? p -> false : keepPredicate;
        this.messages = messages == null ? s -> {} : messages;
    }

    /**
     * Cancellation source (e.g. the scan's stop flag). Polled in every hot loop — entry copies, zip/tar/rar
     * member copies, the 7z read stream, the unrar-tool wait, and directory walks — so cancelling mid-file
     * throws out of the current extraction, not merely at the next top-level input. When it fires, extraction
     * aborts and {@link #scan(List)} sets {@link #isStopped()}.
     */
    public ArchiveExtractor setCancelCheck(BooleanSupplier check) {
        this.cancelCheck = check == null ? () -> false : check;
        return this;
    }

    /** @return true if extraction was cancelled mid-flight (a partial result was returned). */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Reset at the start of each scan and set only when a StopException reaches scan; none of the
     * other counters or maps are reset.
     */
    private boolean stopped;

    /**
     * Unchecked signal that the scan was cancelled mid-extraction. {@link #scan(List)} catches it and returns
     * the partial {@link ExtractionResult}, so callers only ever see a normal, partial result — never an exception.
     */
    static final class StopException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Built with suppression and stack trace disabled; the exception carries no trace because
         * it only serves as control flow back to scan.
         */
        StopException() { super("stopped", null, false, false); }
    }

    /**
     * Throws instead of returning a flag so one call unwinds through nested extractors and the
     * scanPath/processFile recursion in a single step.
     */
    private void checkCancelled() {
        if (cancelCheck.getAsBoolean()) {
            throw new StopException();
        }
    }

    /**
     * Invoked at enumeration time (before any extraction) for every regular file found while walking a
     * folder — loose files and extracted archive members alike — so the UI can show progress the moment
     * work begins. Runs on the scanning thread; UI callers must marshal to the EDT themselves. Defaults to a no-op.
     */
    private Consumer<Path> fileListener = p -> {};

    /** Install the enumeration listener (see {@link #fileListener}). Pass {@code null} for a no-op. */
    public ArchiveExtractor setFileListener(Consumer<Path> listener) {
        this.fileListener = listener == null ? p -> {} : listener;
        return this;
    }

    /** Final paths produced by a scan, plus the temp dir that backs them (so the caller can clean up). */
    public record ExtractionResult(List<Path> files, Path tempDir) {

        /** Recursively delete the temp directory. Safe to call more than once. */
        public void deleteTempDir() {
            // A run with no archives never created a temp root, so there is nothing to delete.
            if (tempDir == null) return;
            try (var s = Files.walk(tempDir)) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> {
                    // A single undeletable entry is ignored so the rest of the tree is still
                    // removed; its parent directories then stay behind too.
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                });
            } catch (StopException stop) {
                throw stop;
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * Scan inputs (files and directories mixed); archive files are unpacked, non-archive files returned as-is.
     * Returns a partial result (with {@link #isStopped()} true) if extraction was cancelled mid-flight.
     */
    public ExtractionResult scan(List<Path> inputs) throws IOException {
        var result = new ArrayList<Path>();
        // Only the stop flag is reset; skip counters, status maps, byte and entry budgets and the
        // temp root carry over from earlier scans on the same instance.
        stopped = false;
        try {
            for (var input : inputs) {
                // Top-level inputs start at depth 0; each archive level unpacked below them adds
                // one.
                scanPath(input, result, 0);
            }
        } catch (StopException stop) {
            stopped = true;   // cooperative cancellation: keep whatever was discovered so far
        }
        // After a cancel the list holds only the files reached before the stop, and tempRoot is
        // null if nothing was unpacked.
        return new ExtractionResult(result, tempRoot);
    }

    private void scanPath(Path path, List<Path> out, int depth) throws IOException {
        if (Files.isDirectory(path)) {
            // Enumerate the whole folder first, hand every regular file to the listener so totals reflect
            // the real work, THEN process. A single unreadable entry must not kill the scan: problems are
            // recorded with the path and the walk continues.
            var files = new ArrayList<Path>();
            // walkFileTree with no options does not follow symbolic links, so links are seen with
            // their own attributes and fail the isRegularFile test below.
            Files.walkFileTree(path, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Skipped trash folders are neither walked nor counted as skipped.
                    return isTrashEntry(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes a) {
                    // StopException is unchecked, so it passes straight out of walkFileTree and
                    // abandons the enumeration.
                    checkCancelled();      // enumeration of a big tree must stop promptly too
                    if (a.isRegularFile()) {
                        fileListener.accept(file);
                        files.add(file);
                    }
                    return FileVisitResult.CONTINUE;   // symlinks and other specials are skipped silently
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // Unreadable entries are counted and reported but the walk goes on.
                    recordSkipped(file, exc);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
                    if (exc != null) recordSkipped(dir, exc);   // couldn't read the directory itself
                    return FileVisitResult.CONTINUE;
                }
            });
            // Sorting by path string makes processing order independent of the order the file
            // system lists entries in, for example a/b.zip always before a/c.txt.
            files.sort(Comparator.comparing(Path::toString));   // stable processing order
            for (var file : files) {
                checkCancelled();
                try {
                    // processFile already records broken archives itself; what reaches this catch
                    // is for example a failing temp-dir creation, a vanished file or an exception
                    // from the keep predicate.
                    processFile(file, out, depth);
                } catch (StopException stop) {
                    throw stop;            // cancellation aborts everything — never swallowed as a "skip"
                } catch (IOException | RuntimeException e) {
                    recordSkipped(file, e);   // broken archive, vanished file, … — skip it, keep scanning
                }
            }
        } else if (Files.isRegularFile(path)) {
            // A top-level file has no try around it, so an IOException here propagates out of scan
            // instead of being recorded as a skip.
            processFile(path, out, depth);   // symlinks, devices, fifos: deliberately skipped
        }
    }

    /**
     * OS-managed folders that are protected by design and carry nothing a user scans deliberately (and
     * often cannot even be enumerated without elevation). Skipping them is expected behavior, not an error.
     */
    private static boolean isTrashEntry(Path dir) {
        // getFileName is null for a root such as "/", so a root is never treated as a trash
        // folder.
        Path name = dir.getFileName();
        if (name == null) return false;
        // Lowercasing with the ROOT locale makes the match case-insensitive independent of the
        // default locale.
        switch (name.toString().toLowerCase(Locale.ROOT)) {
            case "$recycle.bin", "$winreagent", "$sysreset",
                 "system volume information", "config.msi", ".trash" -> { return true; }
            // The prefix rule catches names such as .Trash-1000 in addition to the exact names
            // listed above.
            default -> { return name.toString().toLowerCase(Locale.ROOT).startsWith(".trash-"); }
        }
    }

    /**
     * Both counters grow across every scan of this instance; nothing resets them.
     */
    private int skippedFolders;
    private int skippedFiles;
    /** Absolute paths of every skipped entry. */
    private final List<Path> skippedPaths = new ArrayList<>();

    private void recordSkipped(Path path, Exception e) {
        boolean isFolder = Files.isDirectory(path);   // checked now; may reflect the error's cause
        if (isFolder) skippedFolders++; else skippedFiles++;
        // Stored absolute and normalized so the same entry reached by different relative paths
        // compares equal.
        skippedPaths.add(path.toAbsolutePath().normalize());
        int n = skippedFolders + skippedFiles;
        // Only the first MAX_REPORTED_SKIPS skips produce a message and the next one produces a
        // single summary notice; with 25 skips there are 20 item messages, one summary, and four
        // silent ones that are still counted.
        if (n <= MAX_REPORTED_SKIPS) {
            // Permission problems get localized text; any other failure shows just the exception's
            // simple class name.
            String why = e instanceof AccessDeniedException
                ? Messages.translate("scan.permissionDenied") : e.getClass().getSimpleName();
            messages.accept(Messages.translate("scan.skippedItem", Messages.translate(isFolder ? "scan.folder" : "scan.file"), why, path));
        } else if (n == MAX_REPORTED_SKIPS + 1) {
            messages.accept(Messages.translate("scan.moreSkipped"));
        }
    }

    /** Folders the scan couldn't read (permissions, vanished mid-scan, …) and skipped rather than failing. */
    public int getSkippedFolders() { return skippedFolders; }
    /** Files the scan couldn't read and skipped rather than failing. */
    public int getSkippedFiles() { return skippedFiles; }
    /** Total skipped entries (folders + files). */
    public int getSkippedCount() { return skippedFolders + skippedFiles; }

    /** Localized summary of the skipped folders and files — or "" when nothing was skipped. */
    public String describeSkipped() {
        // Empty string rather than null, so callers can append the result without a check.
        if (getSkippedCount() == 0) return "";
        String folders = skippedFolders == 0 ? null
            : Messages.translate(skippedFolders == 1 ? "scan.folders.one" : "scan.folders.many", skippedFolders);
        String files = skippedFiles == 0 ? null
            : Messages.translate(skippedFiles == 1 ? "scan.files.one" : "scan.files.many", skippedFiles);
        // Both parts present are combined with the "and" message, otherwise the one present part
        // is used; 2 folders and 1 file gives folders.many(2), files.one(1), joined, then
        // skipped.many because the total is 3.
        var joined = folders == null ? files : files == null ? folders : Messages.translate("scan.skipped.and", folders, files);
        return Messages.translate(getSkippedCount() == 1 ? "scan.skipped.one" : "scan.skipped.many", joined);
    }

    /** Passes the file to the output as-is, or unpacks it and scans the extracted tree. */
    private void processFile(Path file, List<Path> out, int depth) throws IOException {
        // The keep predicate runs before archive detection, so a kept .zip is returned unopened
        // and gets no status entry.
        if (keepPredicate.test(file)) {
            out.add(file);
            return;
        }
        // At the depth limit archive detection is skipped, so the file falls into the pass-through
        // branch below.
        ArchiveType type = depth < MAX_DEPTH ? archiveTypeOf(file) : null;
        if (type == null) {
            // archiveTypeOf is only called again here to tell a too-deep archive from a plain
            // file; at depth 8, x.zip is listed in tooDeepArchives and then returned as is.
            if (depth >= MAX_DEPTH && archiveTypeOf(file) != null) {
                tooDeepArchives.add(file.toAbsolutePath().normalize());
            }
            out.add(file);
            return;
        }
        messages.accept(Messages.translate("scan.unpacking", file.getFileName()));
        // The temp dir is created and registered in sourceByTempDir before extraction, so it
        // exists even when the archive ends up locked or failed.
        Path sub = createTempDirFor(file);
        Path archiveKey = file.toAbsolutePath().normalize();
        // addProblem uses this field to attribute dropped entries; the finally block clears it so
        // notes outside this window are ignored.
        currentArchive = archiveKey;
        try {
            if (!extractArchive(file, type, sub)) {
                // false from extractArchive only comes from the password retry loop when no
                // password was supplied.
                statusByArchive.put(archiveKey, STATUS_LOCKED);
                problemsByArchive.remove(archiveKey);   // nothing was extracted
                return;                                  // no password given — leave unopened
            }
        } catch (StopException stop) {
            throw stop;                      // cancellation propagates — the archive was not fully opened
        } catch (Exception e) {
            // A damaged/unsupported archive must not abort the whole scan:
            // record it as a problem and continue with the rest of the inputs.
            statusByArchive.put(archiveKey, STATUS_FAILED);
            // The exception is kept so callers can show why the archive could not be opened.
            errorByArchive.put(archiveKey, e);
            problemsByArchive.remove(archiveKey);   // a failed archive keeps no entry problems
            messages.accept("  " + Messages.translate("scan.unpackFailed", file.getFileName(), e.getMessage()));
            return;
        } finally {
            currentArchive = null;
        }
        // Recorded before recursing, so in the insertion-ordered map an outer archive appears
        // ahead of the archives nested in it.
        statusByArchive.put(archiveKey, STATUS_OPENED);
        // The extracted tree goes through the same enumeration, listener, sorting and skip
        // handling as a user folder, and archives inside it are unpacked one level deeper.
        scanPath(sub, out, depth + 1);   // the extracted tree is a real directory; let scanPath walk it
    }

    /**
     * These three strings are the only values stored in statusByArchive.
     */
    public static final String STATUS_OPENED = "opened";
    public static final String STATUS_LOCKED = "locked";
    public static final String STATUS_FAILED = "failed";
    /**
     * Non-null only while extractArchive is running for one archive.
     */
    private Path currentArchive;
    /**
     * All three maps are keyed by the archive's absolute, normalized path and keep the order in
     * which archives were reached.
     */
    private final Map<Path, String> statusByArchive = new LinkedHashMap<>();
    private final Map<Path, Exception> errorByArchive = new LinkedHashMap<>();
    private final Map<Path, List<String>> problemsByArchive = new LinkedHashMap<>();

    /** Archives that failed to open (corrupt, unsupported, …), with the exception that stopped them. */
    public Map<Path, Exception> getErrorByArchive() {
        // The returned map is a read-only view, so it reflects archives recorded after the call.
        return Collections.unmodifiableMap(errorByArchive);
    }

    /**
     * Outcome per archive: {@link #STATUS_OPENED}, {@link #STATUS_LOCKED} (no usable password) or
     * {@link #STATUS_FAILED}.
     */
    public Map<Path, String> getStatusByArchive() {
        return Collections.unmodifiableMap(statusByArchive);
    }

    /**
     * Per-archive notes about what the run did NOT bring along: entry names dropped as unsafe, and an
     * {@link #ELLIPSIS} marker once the entry cap was reached. Only kept for archives that were opened.
     */
    public Map<Path, List<String>> getProblemsByArchive() {
        return Collections.unmodifiableMap(problemsByArchive);
    }

    /** Archives left packed because they were nested deeper than {@link #MAX_DEPTH}. */
    private final List<Path> tooDeepArchives = new ArrayList<>();

    /** Archives that were passed through unopened because of the nesting limit. */
    public List<Path> getTooDeepArchives() {
        return Collections.unmodifiableList(tooDeepArchives);
    }

    /** Absolute paths of the folders and files the scan could not read and skipped. */
    public List<Path> getSkippedPaths() {
        return Collections.unmodifiableList(skippedPaths);
    }

    /** Notes a problem for the archive being extracted; the ellipsis marker is added only once. */
    private void addProblem(String entry) {
        // Null outside processFile's extraction window, so such notes are dropped.
        if (currentArchive == null) {
            return;
        }
        List<String> list = problemsByArchive.computeIfAbsent(currentArchive, k -> new ArrayList<>());
        // Only the ellipsis marker is deduplicated; dropped entry names are added each time they
        // occur.
        if (ELLIPSIS.equals(entry) && list.contains(ELLIPSIS)) return;
        list.add(entry);
    }

    private enum ArchiveType { ZIP, SEVENZ, RAR, TAR, TAR_GZ, TAR_BZ2, TAR_XZ, GZ, BZ2, XZ }

    /** Longest suffixes first so {@code x.tar.gz} maps to TAR_GZ before the bare {@code .gz} rule fires. */
    private static ArchiveType archiveTypeOf(Path p) {
        // Lowercasing makes suffixes like .ZIP or .Tar.Gz match.
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.endsWith(".tar.gz") || n.endsWith(".tgz")) return ArchiveType.TAR_GZ;
        // backup.tar.bz2 matches here before the bare .bz2 rule below could return BZ2.
        if (n.endsWith(".tar.bz2") || n.endsWith(".tbz2") || n.endsWith(".tbz")) return ArchiveType.TAR_BZ2;
        if (n.endsWith(".tar.xz") || n.endsWith(".txz")) return ArchiveType.TAR_XZ;
        if (n.endsWith(".tar")) return ArchiveType.TAR;
        if (n.endsWith(".zip")) return ArchiveType.ZIP;
        if (n.endsWith(".7z")) return ArchiveType.SEVENZ;
        if (n.endsWith(".rar")) return ArchiveType.RAR;
        // Reached only for names not caught by the tar rules, so log.gz is GZ and its content is
        // written as log.
        if (n.endsWith(".gz")) return ArchiveType.GZ;
        if (n.endsWith(".bz2")) return ArchiveType.BZ2;
        if (n.endsWith(".xz")) return ArchiveType.XZ;
        return null;
    }

    /** Open the archive and dispatch to the per-format extractor. May throw — caller handles. */
    private boolean extractArchive(Path archive, ArchiveType type, Path dest) throws IOException {
        // Zip, 7z and rar may be encrypted and go through the shared password retry loop; the tar and
        // single-stream formats have no encryption and always report success.
        switch (type) {
            // Only these three arms return the retry loop's result; the others fall through to the
            // final return true.
            case ZIP -> { return extractWithRetry(archive, dest, this::extractZip); }
            case SEVENZ -> { return extractWithRetry(archive, dest, this::extractSevenZip); }
            case RAR -> { return extractWithRetry(archive, dest, this::extractRar); }
            // Each compressor wraps a buffered file stream, and extractTarStream closes the whole
            // chain when it finishes.
            case TAR -> extractTarStream(openBuffered(archive), dest);
            case TAR_GZ -> extractTarStream(openBuffered(archive, GzipCompressorInputStream::new), dest);
            case TAR_BZ2 -> extractTarStream(openBuffered(archive, BZip2CompressorInputStream::new), dest);
            case TAR_XZ -> extractTarStream(openBuffered(archive, XZCompressorInputStream::new), dest);
            // The output name is the archive name minus the suffix, so notes.txt.gz becomes
            // notes.txt inside dest.
            case GZ -> extractSingleStream(openBuffered(archive, GzipCompressorInputStream::new), dest, stripArchiveExtension(archive, ".gz"));
            case BZ2 -> extractSingleStream(openBuffered(archive, BZip2CompressorInputStream::new), dest, stripArchiveExtension(archive, ".bz2"));
            case XZ -> extractSingleStream(openBuffered(archive, XZCompressorInputStream::new), dest, stripArchiveExtension(archive, ".xz"));
        }
        // Reached by the tar and single-stream arms, which never ask for a password.
        return true;
    }

    private void extractTarStream(InputStream in, Path dest) throws IOException {
        // Closing the tar stream also closes the wrapped decompressor and file stream.
        try (var tais = new TarArchiveInputStream(in)) {
            TarArchiveEntry e;
            while ((e = tais.getNextEntry()) != null) {
                // Directory entries are skipped because writeEntry creates parent directories
                // itself.
                if (e.isDirectory()) continue;
                // The tar stream yields only the current entry's bytes, so writeEntry stops at the
                // entry's end.
                writeEntry(tais, dest, e.getName());
            }
        }
    }

    private void extractSingleStream(InputStream in, Path dest, String outName) throws IOException {
        // The try closes the decompressor and its file stream even when writeEntry throws.
        try (in) {
            writeEntry(in, dest, outName);
        }
    }

    // ─── passwords & retry ──────────────────────────────────────────────────────────────────────
    // The installed PasswordProvider is asked when an extractor throws PasswordNeededException, and asked
    // again (with the "last password wrong" hint) for as long as it keeps answering. A partial write from a
    // failed attempt is wiped before any new try and when giving up, so no partial files are left behind.

    /** Install the UI callback that reveals passwords on demand. {@code null} skips encrypted archives. */
    public ArchiveExtractor setPasswordProvider(PasswordProvider provider) {
        // Null is allowed and makes encrypted archives end up locked.
        this.passwordProvider = provider;
        return this;
    }

    /** An encrypted entry was encountered and no usable password is available for it. */
    private static final class PasswordNeededException extends Exception {
        /**
         * Checked, so every Extractor must declare it and extractWithRetry is forced to handle it.
         */
        private static final long serialVersionUID = 1L;
    }

    @FunctionalInterface
    private interface Extractor {
        /**
         * password is null on the first attempt and otherwise the latest answer from the provider.
         */
        void extract(Path archive, Path dest, char[] password) throws IOException, PasswordNeededException;
    }

    /** null-aware wrapper around the provider: no provider (or empty answer) means "skip". */
    private char[] askPassword(Path archive, boolean retry) {
        if (passwordProvider == null) return null;
        char[] pw = passwordProvider.ask(archive, retry);
        // An empty answer is treated like cancelling, which ends the retry loop.
        return (pw == null || pw.length == 0) ? null : pw;
    }

    /**
     * Run extraction attempts, re-prompting on encryption. The first failure asks for a password (no
     * "wrong" hint); a failure while a password is set asks again with the hint. When no password is
     * given, the output of the failed attempt is wiped and the archive is left unopened. Returns whether
     * the archive was extracted.
     */
    private boolean extractWithRetry(Path archive, Path dest, Extractor extractor) throws IOException {
        // The first attempt runs without a password, so unencrypted archives never prompt.
        char[] password = null;
        while (true) {
            try {
                extractor.extract(archive, dest, password);
                return true;
            } catch (PasswordNeededException needed) {
                // true means the previous password was rejected, which selects the badPassword
                // message and the retry hint.
                boolean retry = password != null;      // something was wrong before → this is a re-ask
                password = askPassword(archive, retry);
                if (password == null) {
                    messages.accept("  " + Messages.translate(retry ? "scan.badPassword" : "scan.noPassword",
                        archive.getFileName()));
                    // Only the contents go; dest itself stays, as deleteRecursively keeps the
                    // directory.
                    deleteRecursively(dest);   // drop the failed attempt's partial output
                    return false;
                }
                // Cleared before the next attempt so entries from a rejected password don't mix
                // with the new output; the loop has no attempt limit and runs as long as the
                // provider keeps answering.
                deleteRecursively(dest);   // failed attempt may have written partial entries
            }
        }
    }

    // ─── temp-dir lifecycle ─────────────────────────────────────────────────────────────────────
    // Cleanup is explicit: ExtractionResult.deleteTempDir() after a scan, plus a stale sweep here for
    // leftovers of runs that never cleaned up.

    /** Age beyond which an attic-scan temp dir is considered crash leftovers, not a running scan. */
    private static final long MAX_TEMP_AGE_MS = 24L * 60 * 60 * 1000;

    /** Delete {@code attic-scan-*} temp roots older than a day under the JVM temp dir (crashed runs). */
    public static void cleanupStaleTempDirs() {
        // The sweep looks only at direct children of the JVM temp dir, where createTempDirFor puts
        // its roots.
        Path tmp = Path.of(System.getProperty("java.io.tmpdir"));
        // Anything last modified more than 86,400,000 ms before now counts as stale.
        long cutoff = System.currentTimeMillis() - MAX_TEMP_AGE_MS;
        try (var s = Files.list(tmp)) {
            // The prefix matches the one createTempDirFor passes to createTempDirectory.
            s.filter(p -> p.getFileName().toString().startsWith("attic-scan-"))
                .filter(p -> isStaleTempDir(p, cutoff))
                .forEach(p -> new ExtractionResult(List.of(), p).deleteTempDir());
        } catch (StopException stop) {
            throw stop;
        } catch (IOException | RuntimeException ignored) {
            // Best-effort housekeeping only.
        }
    }

    private static boolean isStaleTempDir(Path p, long cutoff) {
        try {
            // Only the root's own modification time is compared; it changes when a new archive
            // subdirectory is created directly under it.
            return Files.isDirectory(p) && Files.getLastModifiedTime(p).toMillis() < cutoff;
        } catch (IOException e) {
            // A root whose time can't be read is treated as not stale and kept.
            return false;
        }
    }

    /** Empties {@code dir}, keeping the directory itself. */
    private static void deleteRecursively(Path dir) {
        // Used by the retry loop to clear partial output while keeping dest for the next attempt.
        try (var s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder())
                .filter(p -> !p.equals(dir))
                .forEach(p -> {
                    try { Files.deleteIfExists(p); } catch (IOException ignored) {}
                });
        } catch (StopException stop) {
            throw stop;
        } catch (IOException | RuntimeException ignored) {
            // Best-effort cleanup only.
        }
    }

    // ─── per-format extractors ──────────────────────────────────────────────────────────────────

    private void extractZip(Path zipPath, Path dest, char[] password) throws IOException, PasswordNeededException {
        // Declared outside the try so the ZipException handler can tell whether a password was
        // involved.
        boolean encrypted = false;
        try (var zip = new ZipFile(zipPath.toFile())) {
            encrypted = zip.isEncrypted();
            if (encrypted) {
                // An encrypted zip with no password yet sends control back to the retry loop for a
                // prompt.
                if (password == null) throw new PasswordNeededException();
                zip.setPassword(password);
            }
            // Directory headers are skipped; writeEntry creates the parents it needs.
            for (FileHeader h : zip.getFileHeaders()) {
                if (h.isDirectory()) continue;
                try (InputStream in = zip.getInputStream(h)) {
                    // Entries are decrypted with the password set above, so a wrong password
                    // surfaces here as a ZipException.
                    writeEntry(in, dest, h.getFileName());
                }
            }
        } catch (ZipException e) {
            // Other zip errors are rewrapped as IOException, which processFile records as a failed
            // archive.
            if (encrypted && password != null) throw new PasswordNeededException();   // wrong password
            throw new IOException(e.getMessage(), e);
        }
    }

    private void extractSevenZip(Path sevenZPath, Path dest, char[] password) throws IOException, PasswordNeededException {
        SevenZFile.Builder builder = SevenZFile.builder().setPath(sevenZPath);
        // Without a password an encrypted 7z raises PasswordRequiredException, which becomes a
        // prompt below.
        if (password != null) builder.setPassword(password);
        try (SevenZFile sz = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sz.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // The adapter reads the entry just returned by getNextEntry; it is not closed
                // separately because the SevenZFile is closed by the try.
                writeEntry(new SevenZInputStream(sz), dest, entry.getName());
            }
        } catch (PasswordRequiredException e) {
            throw new PasswordNeededException();   // encrypted, no password given
        } catch (StopException stop) {
            throw stop;
        } catch (IOException | RuntimeException e) {
            // With a password in play, any failure but the size cap is taken as a wrong password
            // rather than corruption.
            if (password != null && extractedBytes <= MAX_TOTAL_BYTES) throw new PasswordNeededException();
            throw e;
        }
    }

    /** Adapter so the current SevenZFile entry is read like an ordinary stream. */
    private static final class SevenZInputStream extends InputStream {
        private final SevenZFile archive;
        SevenZInputStream(SevenZFile archive) { this.archive = archive; }
        /**
         * Both reads go to SevenZFile.read, which returns data of the current entry only.
         */
        @Override public int read() throws IOException { return archive.read(); }
        @Override public int read(byte[] buffer, int offset, int length) throws IOException {
            return archive.read(buffer, offset, length);
        }
    }

    /**
     * RAR extraction prefers an {@code unrar} binary: one shipped as a classpath resource
     * (Windows: com/bralalix/core/tools/unrar.exe; Linux x64: com/bralalix/core/tools/unrar-linux-x64),
     * else, outside Windows, one found on the PATH. Without a tool the code falls through to junrar.
     * Set {@link #useUnrarTool} to false to force junrar everywhere.
     */
    static boolean useUnrarTool = true;

    /**
     * Shared by all instances and only touched inside the synchronized findUnrarTool.
     */
    private static Path cachedUnrarPath;

    private void extractRar(Path rarPath, Path dest, char[] password) throws IOException, PasswordNeededException {
        // The flag is read on every call, so changing it takes effect for the next rar archive.
        Path tool = useUnrarTool ? findUnrarTool() : null;
        if (tool != null) {
            runUnrarTool(tool, rarPath, dest, password);
        } else {
            extractRarNative(rarPath, dest, password);   // junrar fallback when no tool is available
        }
    }

    /**
     * Resolve a runnable unrar binary, copying the bundled one out of the classpath on first use. Returns
     * null (→ junrar fallback) when nothing can run.
     */
    private static synchronized Path findUnrarTool() {
        // The existence check makes a cached copy that was deleted get copied out again.
        if (cachedUnrarPath != null && Files.exists(cachedUnrarPath)) return cachedUnrarPath;
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean windows = os.contains("win");
        // Only these two os.arch spellings count as 64-bit x86 Linux.
        boolean linuxX64 = os.contains("linux") && (arch.equals("amd64") || arch.equals("x86_64"));
        if (windows || linuxX64) {
            String resource = windows ? "unrar.exe" : "unrar-linux-x64";
            // A null stream means the resource is not on the classpath, and the code falls through
            // to the PATH search or null.
            try (InputStream in = ArchiveExtractor.class.getResourceAsStream("/com/bralalix/core/tools/" + resource)) {
                if (in != null) {
                    // Windows: temp file (deleted on exit); Linux: copied under the user's home tools dir
                    // and made executable.
                    Path target;
                    if (windows) {
                        target = Files.createTempFile("bralalix-unrar-", ".exe");
                        target.toFile().deleteOnExit();
                    } else {
                        Path cacheDir = Path.of(System.getProperty("user.home"), ".bralalix", "tools");
                        Files.createDirectories(cacheDir);
                        // A fixed name, overwritten by the copy below on every fresh lookup.
                        target = cacheDir.resolve("unrar");
                    }
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    // Marks the copy executable for its owner only.
                    target.toFile().setExecutable(true, true);
                    return (cachedUnrarPath = target);
                }
            } catch (StopException stop) {
                throw stop;
            } catch (Exception ignored) {
            }
        }
        // Last resort outside Windows: a system `unrar` on PATH.
        if (!windows) {
            // An empty PATH segment stands for the current directory, hence the "." substitution
            // below.
            for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
                Path candidate = Path.of(dir.isEmpty() ? "." : dir, "unrar");
                if (Files.isRegularFile(candidate) && Files.isExecutable(candidate)) {
                    return (cachedUnrarPath = candidate);
                }
            }
        }
        // Null makes extractRar use junrar.
        return null;
    }

    /**
     * RAR via the external unrar tool. The out-dir passed to the tool ends with a path separator so it
     * is taken as the destination directory. `-idq` keeps the tool quiet, `-o+` allows overwrites inside
     * the per-run temp dir, `-y` answers prompts positively, `-p-` means "no password" so encrypted RARs
     * fail instead of prompting. Output is drained concurrently so a verbose unrar can't fill the pipe
     * buffer and block before it exits.
     */
    private void runUnrarTool(Path tool, Path rarPath, Path dest, char[] password) throws IOException, PasswordNeededException {
        var cmd = new ArrayList<String>();
        cmd.add(tool.toString());
        cmd.add("x");
        cmd.add("-o+");
        cmd.add("-y");
        // The password follows -p directly as one argument; -p- is passed when there is none.
        cmd.add(password == null ? "-p-" : "-p" + new String(password));
        cmd.add("-idq");
        cmd.add(rarPath.toString());
        // The trailing separator makes unrar treat the last argument as the output directory.
        cmd.add(dest.toString() + File.separator);
        // stderr is merged into stdout so one drain task empties both streams.
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Drain in parallel to keep the pipe empty so unrar can't block on stdout while we poll waitFor.
        CompletableFuture<String> drained = CompletableFuture.supplyAsync(() -> {
            try (InputStream in = process.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                return "";
            }
        });
        int exit;
        try {
            // Stop check-poll: a cancel kills the unrar process and its child processes so we never wait
            // out a full extraction after the user hit stop.
            while (!process.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (cancelCheck.getAsBoolean()) {
                    // Child processes are killed before the process itself so none outlives the
                    // stop.
                    process.descendants().forEach(ProcessHandle::destroyForcibly);
                    process.destroyForcibly();
                    throw new StopException();
                }
            }
            exit = process.exitValue();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for callers and the interruption turns into an
            // IOException, which marks the archive failed.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException("rar: interrupted");
        }
        String output;
        try {
            // Whitespace is collapsed so multi-line tool output fits one message; a drain that
            // does not finish within 10 seconds leaves the output empty.
            output = drained.get(10, TimeUnit.SECONDS).replaceAll("\\s+", " ").trim();
        } catch (StopException stop) {
            throw stop;
        } catch (Exception e) {
            // Without readable output the exit code alone decides the outcome below.
            output = "";
        }
        if (exit == 0) {
            // unrar has written everything already; count the result against the entry and size caps.
            checkExtractedSize(dest);
            return;
        }
        // Any output mentioning a password is also taken as a password problem, whatever the exit
        // code.
        if (exit == 11 || output.toLowerCase(Locale.ROOT).contains("password")) {
            throw new PasswordNeededException();   // unrar signals "no/wrong password" with exit 11
        }
        // With blank output the message carries only the exit code, for example "rar: unrar exit
        // 2".
        throw new IOException("rar: " + (output.isBlank() ? "unrar exit " + exit : output));
    }

    /** Extraction via junrar — the fallback for platforms without a usable unrar tool. */
    private void extractRarNative(Path rarPath, Path dest, char[] password) throws IOException, PasswordNeededException {
        // The password, when present, is passed to junrar as a String.
        try (Archive archive = password == null
                ? new Archive(rarPath.toFile())
                : new Archive(rarPath.toFile(), new String(password))) {
            // Header-encrypted archives need a password to even list members: surface that as a
            // password prompt rather than entries that silently fail to decrypt.
            if (archive.isEncrypted() && password == null) throw new PasswordNeededException();
            com.github.junrar.rarfile.FileHeader h;
            while ((h = archive.nextFileHeader()) != null) {
                if (h.isDirectory()) continue;
                // Per-entry encryption is checked as well, since the headers may be readable while
                // entry data is encrypted.
                if (h.isEncrypted() && password == null) throw new PasswordNeededException();
                String name = h.getFileName();
                // The same containment check as writeEntry, because junrar writes through its own
                // call instead of writeEntry.
                Path outPath = resolveEntryPath(dest, name);
                if (outPath == null) {
                    addProblem(name);
                    continue;   // unsafe name dropped — reported, rest of the archive continues
                }
                Files.createDirectories(outPath.getParent());
                // Each member takes one entry from the cap, as in writeEntry.
                if (!reserveBudget(1)) {
                    addProblem(ELLIPSIS);
                    return;
                }
                try (OutputStream os = Files.newOutputStream(outPath)) {
                    // The counting wrapper enforces the byte cap and checks for cancellation on
                    // every write junrar makes.
                    archive.extractFile(h, new CountingOutputStream(os));
                } catch (StopException stop) {
                    throw stop;
                } catch (Exception e) {
                    // Wrapped; the handler below decides whether it means a wrong password.
                    throw new IOException(e.getMessage(), e);
                }
            }
        } catch (PasswordNeededException e) {
            // Rethrown ahead of the generic catch so a prompt request is not rewrapped below.
            throw e;
        } catch (StopException stop) {
            throw stop;
        } catch (Exception e) {
            // junrar reports a wrong password / garbage decryption as ordinary errors; only call it a
            // password problem when a password was in play or the message points at encryption —
            // otherwise it's real corruption.
            String msg = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
            // Once a password was supplied, any failure but the size cap sends the loop back for
            // another password.
            if ((password != null && extractedBytes <= MAX_TOTAL_BYTES) || msg.contains("password") || msg.contains("encrypt")) {
                throw new PasswordNeededException();
            }
            throw new IOException("rar: " + e.getMessage(), e);
        }
    }

    /**
     * Counts the files the unrar tool left behind against the entry cap and adds their sizes to the
     * cumulative {@link #MAX_TOTAL_BYTES} budget.
     */
    private void checkExtractedSize(Path dest) throws IOException {
        // Walks everything the tool wrote into dest, including files in subfolders.
        try (var s = Files.walk(dest)) {
            for (Iterator<Path> it = s.filter(Files::isRegularFile).iterator(); it.hasNext(); ) {
                // Each regular file consumes one entry; past the cap the ellipsis is noted and the
                // remaining files are not counted.
                if (!reserveBudget(1)) {
                    addProblem(ELLIPSIS);
                    return;
                }
                // Sizes are added to the run-wide total shared with writeEntry and the junrar
                // counter.
                extractedBytes += Files.size(it.next());
                if (extractedBytes > MAX_TOTAL_BYTES) {
                    // The IOException propagates to processFile, which records the archive as
                    // failed.
                    throw new IOException("extraction exceeds size cap");
                }
            }
        }
    }

    // ─── output writing with zip-bomb caps ──────────────────────────────────────────────────────

    private long extractedBytes;
    private int extractedEntries;

    /**
     * Copy one archive entry to disk. Unsafe names are dropped and noted; parent directories are created
     * on demand, since some archives record no directory entries.
     */
    private void writeEntry(InputStream in, Path dest, String rawName) throws IOException {
        // Resolved first so an unsafe name uses no entry budget.
        Path outPath = resolveEntryPath(dest, rawName);
        if (outPath == null) {
            addProblem(rawName);
            return;   // skipped, not fatal
        }
        // The budget is reserved before anything is created, so an entry past the cap leaves no
        // file; the 200,001st entry gets false, the ellipsis is noted and its stream is not read.
        if (!reserveBudget(1)) {
            addProblem(ELLIPSIS);
            return;
        }
        Files.createDirectories(outPath.getParent());
        // 64 KiB copy buffer, reused for every chunk of this entry.
        byte[] buf = new byte[65536];
        try (OutputStream os = Files.newOutputStream(outPath)) {
            int n;
            // The loop ends on -1 at end of stream; the > 0 test also stops on a zero-length read.
            while ((n = in.read(buf)) > 0) {
                checkCancelled();   // one-member archives hold the whole cancel window inside a single read loop
                // Bytes are counted before the write, so the chunk that would cross the cap is
                // never written; at 10 bytes under 8 GiB the next 64 KiB chunk throws.
                extractedBytes += n;
                if (extractedBytes > MAX_TOTAL_BYTES) {
                    // Propagates to processFile, which marks the archive failed; earlier entries
                    // already written stay on disk.
                    throw new IOException("extraction exceeds size cap");
                }
                os.write(buf, 0, n);
            }
        }
    }

    /**
     * Map an (untrusted) entry name to a path strictly inside {@code dest}: backslashes are treated as
     * separators. Returns {@code null} when the entry escapes the target root.
     */
    private static Path resolveEntryPath(Path dest, String rawName) {
        // Backslashes become slashes so a Windows-style ..\..\x is normalized like ../../x; with
        // dest /t/a-1 the name ../../etc/x becomes /etc/x, and an absolute name such as /x
        // resolves to /x.
        Path outPath = dest.resolve(rawName.replace('\\', '/')).normalize();
        // startsWith compares whole path components, so /t/a-12 does not count as inside /t/a-1,
        // and both escaping examples above return null.
        return outPath.startsWith(dest.normalize()) ? outPath : null;
    }

    /** @return false once the total entry cap has been exceeded. */
    private boolean reserveBudget(int entries) {
        // The counter keeps rising even past the cap; with 200,000 as the cap the 200,000th entry
        // passes and the 200,001st fails.
        extractedEntries += entries;
        return extractedEntries <= MAX_ENTRIES;
    }

    private Path createTempDirFor(Path sourceArchive) throws IOException {
        if (tempRoot == null) {
            // Per-run root under the JVM temp dir: each run tracks its own tempRoot and cleans it
            // explicitly when done.
            tempRoot = Files.createTempDirectory("attic-scan-");
        }
        // The sanitized archive name plus a random suffix keeps two archives with the same name in
        // separate dirs; my file.zip gets a dir starting with my_file.zip-.
        Path dir = Files.createTempDirectory(tempRoot, sanitizeName(sourceArchive.getFileName().toString()) + "-");
        // Keyed by the absolute, normalized temp dir so originalArchiveOf can match parents of
        // normalized file paths.
        sourceByTempDir.put(dir.toAbsolutePath().normalize(), sourceArchive.toAbsolutePath().normalize());
        return dir;
    }

    private static String sanitizeName(String s) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore.
        return s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Map an extracted temp file back to the archive it came from. Walks up from the file through every
     * nested temp dir until it hits one that was created from an archive — so a file two levels deep in
     * {@code a.zip → b.zip → c.txt} resolves to {@code a.zip}. Returns null for files that were never
     * unpacked (loose inputs).
     *
     * <p>Nested archives are handled by the depth loop: {@code b.zip → c.zip → d.txt} resolves to
     * {@code b.zip} (the outermost archive the user can actually see and open), not {@code c.zip}.
     */
    public Path originalArchiveOf(Path file) {
        Path result = null;
        // Normalized the same way as the sourceByTempDir keys, so the parent lookups below can
        // match.
        Path path = file.toAbsolutePath().normalize();
        // MAX_DEPTH + 2 rounds cover the deepest chain processFile can build, since archives are
        // only unpacked below MAX_DEPTH.
        for (int depth = 0; depth <= MAX_DEPTH + 1; depth++) {
            // Nearest enclosing temp dir wins (a nested archive inside an extracted tree must not be
            // skipped over in favor of an outer archive).
            Path dir = null;
            // Climbs parent by parent from the file, so the first registered directory found is
            // the innermost one.
            for (Path d = path.getParent(); d != null; d = d.getParent()) {
                if (sourceByTempDir.containsKey(d)) {
                    dir = d;
                    break;
                }
            }
            if (dir == null) break;
            Path archive = sourceByTempDir.get(dir);
            result = archive;
            // Continuing from the archive path lets the next round find the temp dir the archive
            // itself was extracted into.
            path = archive;             // the archive itself may be nested inside another extraction
        }
        // Null when the first round finds no enclosing temp dir, as for a loose input file.
        return result;
    }

    /**
     * Filled only by createTempDirFor and read only by originalArchiveOf.
     */
    private final Map<Path, Path> sourceByTempDir = new HashMap<>();

    /**
     * Counts junrar's output against the size cap and checks for cancellation on every write, so stop
     * interrupts a large member mid-copy, not just between entries.
     */
    private final class CountingOutputStream extends OutputStream {
        private final OutputStream delegate;

        CountingOutputStream(OutputStream delegate) { this.delegate = delegate; }

        @Override public void write(int b) throws IOException {
            // Counted before delegating, so the cap or a cancel throws before the byte reaches the
            // file.
            count(1);
            delegate.write(b);
        }

        @Override public void write(byte[] b, int off, int len) throws IOException {
            count(len);
            delegate.write(b, off, len);
        }

        private void count(int n) throws IOException {
            checkCancelled();
            // Adds to the same run-wide total as writeEntry and checkExtractedSize.
            extractedBytes += n;
            if (extractedBytes > MAX_TOTAL_BYTES) throw new IOException("extraction exceeds size cap");
        }
    }

    private static String stripArchiveExtension(Path p, String ext) {
        String n = p.getFileName().toString();
        // The suffix is cut by length, so DATA.GZ becomes DATA even though detection lowercased
        // the name; a file named just .gz is no longer than the suffix and yields content.
        return n.length() > ext.length() ? n.substring(0, n.length() - ext.length()) : "content";
    }

    private static BufferedInputStream openBuffered(Path p) throws IOException {
        // Buffered because the decompressors and the tar reader pull small reads from the stream.
        return new BufferedInputStream(Files.newInputStream(p));
    }

    /** Opens p through a decompressor; the file is closed again when the decompressor cannot read its header. */
    static InputStream openBuffered(Path p, IOFunction<InputStream, InputStream> decompressor) throws IOException {
        BufferedInputStream in = openBuffered(p);
        try {
            return decompressor.apply(in);
        } catch (IOException | RuntimeException e) {
            in.close();
            throw e;
        }
    }
}
