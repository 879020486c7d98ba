/*
 * Imports chat exports found under the given sources into a folder-based archive, then decides for
 * each outside source whether it may be offered for cleanup or must be kept, and why. A scan runs
 * in three phases. First it extracts and parses every source, recording stamps, message hashes and
 * keep reasons per file and per containing archive or folder. Next it writes the new messages
 * under an optional limit, skips duplicates and copies media. Last it reads the stored hashes back
 * from disk to fill the folders and items lists. The hash index and the StateStore count persist
 * between scans, while the lists and media counters are instance state reset by each scan.
 */
package com.bralalix.core.archive;

import com.bralalix.core.cleanup.CleanupFolder;
import com.bralalix.core.cleanup.CleanupItem;
import com.bralalix.core.cleanup.CleanupText;
import com.bralalix.core.i18n.Messages;
import com.bralalix.core.importer.AttachmentSource;
import com.bralalix.core.importer.ImportResult;
import com.bralalix.core.importer.Importer;
import com.bralalix.core.importer.ImporterRegistry;
import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.scan.ArchiveExtractor;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLStreamException;

/**
 * Imports chat export files and writes them into an archive folder, then
 * works out which of the scanned sources are fully stored and may be
 * cleaned up, and which are kept and why.
 *
 * <p>Layout:
 * <pre>
 *   {root}/conversations/{conversation-dir}/messages.jsonl   one message per line
 *   {root}/conversations/{conversation-dir}/meta.json        conversation metadata
 *   {root}/.index/hashes                                     known message hashes
 *   {root}/report.txt                                        last import report
 * </pre>
 *
 * <p>Deduplication is tracked through a separate index of hashes.
 */
public final class ArchiveScanner {

    /** Counts for one completed scan. */
    public record ScanCounts(
            int sourcesRead, int messagesSeen, int added, int duplicates,
            int conversations, int errors, int skipped) {

        /** True if the message limit left some messages for a later scan. */
        public boolean hasSkipped() {
            return skipped > 0;
        }

        /** Number of sources that were parsed. */
        public int getSourcesRead() {
            return sourcesRead;
        }

        /** Messages recognised across those sources. */
        public int getMessagesSeen() {
            return messagesSeen;
        }

        /** Messages written to the archive by this scan. */
        public int getAdded() {
            return added;
        }

        /** Messages skipped because the archive already held them. */
        public int getDuplicates() {
            return duplicates;
        }

        /** Conversations written to by this scan. */
        public int getConversations() {
            return conversations;
        }

        /** Sources that could not be read. */
        public int getErrors() {
            return errors;
        }

        /** Messages left for later because the limit was reached. */
        public int getSkipped() {
            return skipped;
        }
    }

    /**
     * Used twice: it picks the importer for each scanned file, and through the predicate given to
     * the extractor it decides which walked files count as readable sources.
     */
    private final ImporterRegistry registry;

    /**
     * Builds its own registry, so importers come only from a fresh ImporterRegistry.
     */
    public ArchiveScanner() {
        this(new ImporterRegistry());
    }

    public ArchiveScanner(ImporterRegistry registry) {
        this.registry = registry;
    }

    /** Where the number of messages imported under a limit is counted. */
    private StateStore mediaStore = StateStore.ofUserHome();

    /**
     * Replaces the user-home store, so the count of messages imported under a limit is kept per
     * archive root. It must be called before a limited scan, or that scan reads and writes the
     * user-home count instead.
     */
    public void setRootDir(Path root) {
        this.mediaStore = StateStore.ofDirectory(root);
    }

    /**
     * Volatile so that a cancel() from another thread is seen by the scan loops, which check it
     * before each file, each message and each attachment group.
     */
    private volatile boolean cancelled = false;

    /** Scanned sources whose contents are fully in the archive and may be removed. */
    private final List<CleanupFolder> folders = new ArrayList<>();

    /**
     * A read-only view of the live list, which each scan clears and refills. It therefore always
     * shows the last scan, or the one still running.
     */
    public List<CleanupFolder> getFolders() {
        return Collections.unmodifiableList(folders);
    }

    /** Scanned sources that are kept, each with the reason. */
    private final List<CleanupItem> items = new ArrayList<>();

    /**
     * Reset at the start of each scan and incremented in copyMedia once per distinct pair of
     * conversation folder and attachment path, never per message referencing it.
     */
    private int mediaCopied;
    private int mediaPresent;
    private int mediaFailed;

    private Consumer<String> logger;
    /**
     * Time of the last message actually delivered by log; logThrottled measures its 200 ms gap
     * from this value.
     */
    private long lastLogNanos;

    /**
     * Handed unchanged to the extractor on every scan; this class's setPasswordProvider is the only
     * way to set it.
     */
    private ArchiveExtractor.PasswordProvider passwordProvider;

    public List<CleanupItem> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * A live source read cleanly and unchanged, waiting for the check against stored hashes. It
     * holds the stamp taken before parsing, the occurrence count of each message hash, and in
     * hashes the absolute paths of attachments it brought from an archive, which are later matched
     * against the set of stored media paths.
     */
    private record PendingEntry(Path path, long size, long modified,
                                Map<String, Integer> counts, Set<String> hashes) {
    }

    public int getMediaCopied() {
        return mediaCopied;
    }

    public int getMediaPresent() {
        return mediaPresent;
    }

    public int getMediaFailed() {
        return mediaFailed;
    }

    public void setLogger(Consumer<String> logger) {
        this.logger = logger;
    }

    public void setPasswordProvider(ArchiveExtractor.PasswordProvider passwordProvider) {
        this.passwordProvider = passwordProvider;
    }

    /**
     * The field is read once so the null check and the call use the same logger. Only delivered
     * messages move the throttle clock.
     */
    private void log(String message) {
        Consumer<String> l = logger;
        if (l != null) {
            lastLogNanos = System.nanoTime();
            l.accept(message);
        }
    }

    /** For the many small steps: shows progress without drowning the log. */
    private void logThrottled(String message) {
        // 200_000_000 ns is 0.2 s, so a progress line is dropped whenever any log call happened
        // within the last 200 ms. Walking 1,000 files in one second therefore yields at most about
        // five status lines.
        if (logger != null && System.nanoTime() - lastLogNanos >= 200_000_000) {
            log(message);
        }
    }

    /** Asks a running scan to stop; it finishes the file in hand and returns. */
    public void cancel() {
        // Only sets the flag. After a cancel the message loop stops early, stored hashes are not
        // read back and neither cleanup list is filled, so a cancelled scan never offers anything
        // for deletion.
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Integer.MAX_VALUE means no limit; it also keeps the StateStore from being read or written.
     */
    public ScanCounts scan(List<Path> sources, Path root, Consumer<String> on) throws IOException {
        return scan(sources, root, on, Integer.MAX_VALUE);
    }

    /**
     * Scans the sources and imports at most {@code messageLimit} new messages,
     * counted together with those already imported under a limit; the rest is
     * left for a later scan.
     */
    public ScanCounts scan(List<Path> sources, Path root, Consumer<String> on,
                           int messageLimit) throws IOException {

        // The root and its .index folder are created up front so the hash file and report can
        // always be written.
        Files.createDirectories(root);

        Path index = root.resolve(".index");
        Files.createDirectories(index);
        Path hashFile = index.resolve("hashes");
        // These hashes ARE the deduplication record.
        Set<String> known = readHashes(hashFile);
        // Cleared here so the getters report only this scan, even when the instance is reused.
        folders.clear();
        items.clear();
        mediaCopied = 0;
        mediaPresent = 0;
        mediaFailed = 0;
        // Every attachment referenced by any parsed chat.
        Set<String> mediaSeen = new HashSet<>();

        // A source inside the archive itself is never judged for cleanup.
        Path archiveAbs = root.toAbsolutePath().normalize();

        // Sources that are live on disk, were read cleanly and did not change during the read;
        // they are judged only after the stored hashes are read back.
        List<PendingEntry> pending = new ArrayList<>();
        // Maps each outside source to why it is kept. Insertion order makes items appear in the
        // order the sources were met. A later put for the same path overwrites an earlier one, for
        // example when "database" is replaced by a parse verdict or a failure.
        Map<Path, KeepReason> whyKept = new LinkedHashMap<>();
        // Size and modification time of each source when it was first touched.
        Map<Path, long[]> stampedAt = new HashMap<>();
        // For each outside file judged on its own, the occurrence count of every message hash
        // parsed from it. It decides whether all of its messages were stored.
        Map<Path, Map<String, Integer>> messagesPerTouchedPath = new HashMap<>();
        // Sources that must never be offered for deletion.
        Set<Path> unstampedAt = new HashSet<>();
        // One state per archive or folder that holds extracted files.
        Map<Path, FolderState> folderFacts = new LinkedHashMap<>();
        // sourcesRead counts successful parses only; errors counts parse failures, not extraction
        // failures.
        int sourcesRead = 0;
        int errors = 0;
        ImportResult result = new ImportResult();

        // A one-element array because the listener lambda cannot assign to a local variable.
        long[] filesWalked = {0};
        // The extractor gets a predicate that is true for paths some importer recognises, the
        // cancel flag, a per-file progress callback and the password provider, then walks all
        // sources at once.
        ArchiveExtractor extractor = new ArchiveExtractor(p -> registry.findImporter(p) != null, on)
                .setCancelCheck(() -> cancelled)
                .setFileListener(file -> {
                    filesWalked[0]++;
                    Path dir = file.getParent();
                    logThrottled(Messages.translate("status.walk",
                            Messages.formatCount(filesWalked[0]),
                            dir != null ? dir : file));
                })
                .setPasswordProvider(passwordProvider);
        ArchiveExtractor.ExtractionResult scanned = extractor.scan(sources);

        // The note goes both to the caller and into the result's warnings, so it also appears
        // under the notes of report.txt.
        if (extractor.getSkippedCount() > 0) {
            String note = extractor.describeSkipped() + ".";
            on.accept(note);
            result.addWarning(note);
        }

        // Normalised like the file paths below, so the startsWith tests compare like with like.
        Path tempDir = scanned.tempDir() == null ? null
                : scanned.tempDir().toAbsolutePath().normalize();

        // Set only when the first phase finishes without throwing. On failure the finally removes
        // temporary files at once. On success they must survive, because copyMedia still reads
        // extracted attachments, and the second phase's finally deletes them.
        boolean kept = false;
        try {
        for (Path file : scanned.files()) {
            if (cancelled) {
                break;
            }

            // Each file falls into one of three cases: extracted into the temp dir (fromTemp),
            // lying under the archive root (neither flag, never judged), or an outside file on
            // disk (outsideSources). With root /home/a/archive, /home/a/chats/x.db is an outside
            // file.
            Path abs = file.toAbsolutePath().normalize();
            Importer importer = registry.findImporter(file);
            boolean fromTemp = tempDir != null && abs.startsWith(tempDir);
            boolean outsideSources = !fromTemp && !abs.startsWith(archiveAbs);

            // A file extracted from an archive is judged against that archive
            Path owner = fromTemp
                    ? extractor.originalArchiveOf(abs)
                    : null;
            // An extracted file whose archive lies inside the archive root has no owner, so that
            // archive is never judged.
            if (owner != null && owner.startsWith(archiveAbs)) {
                owner = null;
            }
            // A zip that an importer reads as a single file rather than as a directory; the zip
            // itself then becomes the container to judge.
            boolean isJsonZip = importer != null
                    && isZip(file)
                    && !importer.acceptsDirectory(file);
            // The container whose verdict this file feeds: the original archive for extracted
            // files, or the zip itself for an outside zip read as a file. When null, an outside
            // file is judged on its own through onDisk.
            FolderState state = owner != null
                    ? stateFor(folderFacts, owner)
                    : outsideSources && isJsonZip
                    ? stateFor(folderFacts, abs)
                    : null;

            // A file no importer reads is remembered by its owner, so the
            // owner is not offered for cleanup while it holds unread files.
            if (importer == null) {
                // Junk such as __MACOSX entries or thumbs.db is ignored. putIfAbsent keeps the
                // first display name seen for a path.
                if (state != null && !isJunkPath(abs, tempDir)) {
                    state.namesByKey.putIfAbsent(AttachmentSource.normalizedPath(abs),
                            String.valueOf(file.getFileName()));
                }
                continue;
            }
            // An outside file not tracked by a container. Its stamp is taken once, before parsing.
            // If it cannot be statted, it is marked unstamped and can never become deletable.
            Path onDisk = outsideSources && state == null ? abs : null;
            if (onDisk != null && !stampedAt.containsKey(onDisk)) {
                try {
                    stampedAt.put(onDisk, new long[]{Files.size(onDisk),
                            Files.getLastModifiedTime(onDisk).toMillis()});
                } catch (IOException e) {
                    unstampedAt.add(onDisk);
                }
            }

            try {
                log(Messages.translate("log.reading", file.getFileName(), importer.name()));
                on.accept(Messages.translate("log.reading", file.getFileName(), importer.name()));
                // Only outside files that their importer accepts as a directory can become pending
                // and be offered whole; every other outside file starts with the "database"
                // reason.
                boolean liveOnDisk = outsideSources && state == null
                        && importer.acceptsDirectory(file);
                if (onDisk != null && !liveOnDisk) {
                    whyKept.put(abs, KeepReason.simple("database"));
                }
                // -1 means no stamp was taken; sizeBefore >= 0 later selects the before-and-after
                // change check.
                long sizeBefore = -1;
                long modifiedBefore = -1;
                if (liveOnDisk) {
                    sizeBefore = Files.size(file);
                    modifiedBefore = Files.getLastModifiedTime(file).toMillis();
                }
                // Any exception from here down is caught below, counted as an error and turned
                // into a keep reason.
                ImportResult part = importer.parse(file, on);
                result.merge(part);
                sourcesRead++;

                // Attachments this source brings along from its archive
                Set<String> mediaHere = new HashSet<>();
                // Every attachment goes into mediaSeen. Only those coming from an archive are tied
                // to this source (mediaHere) and to its container, so unstored ones can be named
                // later.
                part.getAttachmentsByChat().values().forEach(list -> list.forEach(att -> {
                    mediaSeen.add(att.absolutePath());
                    if (!att.fromArchive()) {
                        return;
                    }
                    mediaHere.add(att.absolutePath());
                    if (state != null) {
                        state.namesByKey.putIfAbsent(att.absolutePath(), att.key());
                    }
                }));

                // fileCount tells an empty container from one that was read. The verdict is
                // wrapped with inside(file) unless the container is the zip that was parsed.
                if (state != null) {
                    state.fileCount++;
                    KeepReason verdict = conversationKeepReason(part);
                    if (verdict != null) {
                        state.raiseStatus(isJsonZip
                                ? verdict : verdict.inside(file));
                    }
                    // Merges this file's hashes into the container's counts, so the container is
                    // cleanable only when all of them are stored.
                    countKinds(state.counts, part);
                    if (isJsonZip) {
                        // Lists the zip's entries so that every file it holds, not only the parsed
                        // chat, must be stored before the zip is offered.
                        scanZipEntries(file, state);
                    } else if (!importer.acceptsDirectory(file)) {
                        // A nested zip read as a file is named as other content. A clean non-zip
                        // file becomes a row of its name and message count, shown later as a
                        // database count inside the container.
                        if (isZip(file)) {
                            state.otherNames.add(String.valueOf(file.getFileName()));
                        } else if (verdict == null) {
                            state.unreadableRows.add(List
                                    .of(String.valueOf(file.getFileName()),
                                            Messages.formatCount(part.getMessages().size())));
                        }
                    }
                }

                // Hash counts accumulate per outside path and decide later whether everything read
                // from it is stored.
                if (onDisk != null) {
                    countKinds(messagesPerTouchedPath.computeIfAbsent(onDisk,
                            p -> new HashMap<>()), part);
                    // A verdict on a non-live file makes it unstamped, so it is never deletable,
                    // and the verdict replaces "database" as the shown reason.
                    if (!liveOnDisk) {
                        KeepReason verdict = conversationKeepReason(part);
                        if (verdict != null) {
                            unstampedAt.add(onDisk);
                            whyKept.put(abs, verdict);
                        }
                    }
                }

                // A clean live source is compared before and after parsing. If it went from 1000
                // to 1200 bytes, or its modification time moved, it is kept as "changed";
                // otherwise it becomes pending.
                if (sizeBefore >= 0) {
                    KeepReason verdict = conversationKeepReason(part);
                    if (verdict != null) {
                        whyKept.put(abs, verdict);
                    } else if (Files.size(file) != sizeBefore
                            || Files.getLastModifiedTime(file).toMillis() != modifiedBefore) {
                        // written to while it was being read
                        whyKept.put(abs, KeepReason.simple("changed"));
                    } else {
                        pending.add(new PendingEntry(abs, sizeBefore, modifiedBefore,
                                countKinds(new HashMap<>(), part), mediaHere));
                    }
                }
            } catch (Exception e) {
                // The failure's cause chain is mapped to a reason. An outside file that failed is
                // never deletable, and the container gets the reason at its severity.
                errors++;
                on.accept("  " + Messages.translate("log.failed", file.getFileName(), e.getMessage()));
                if (onDisk != null) {
                    whyKept.put(abs, verdictFor(e));
                    unstampedAt.add(onDisk);
                }
                if (state != null) {
                    state.raiseStatus(isJsonZip ? verdictFor(e) : verdictFor(e).inside(file));
                }
            }
        }

        // Why an archive could not be read is recorded on the archive it came from.
        if (!cancelled) {
            extractor.getStatusByArchive().forEach((archive, status) -> {
                // A nested archive sits in the temp dir, so its facts are recorded on the outer
                // original archive and wrapped with inside(archive). Archives inside the archive
                // root are ignored.
                boolean fromTemp = tempDir != null && archive.startsWith(tempDir);
                Path owner = fromTemp ? extractor.originalArchiveOf(archive) : archive;
                if (owner == null || owner.startsWith(archiveAbs)) {
                    return;
                }
                // "locked" ranks 4, above trial and not-all-stored, so it overrides those reasons
                // on the container.
                if ("locked".equals(status)) {
                    KeepReason kr = KeepReason.simple("locked");
                    stateFor(folderFacts, owner)
                            .raiseStatus(fromTemp ? kr.inside(archive) : kr);
                } else if ("failed".equals(status)) {
                    // The error may be absent from the map; archiveVerdict(null) falls through to
                    // the damaged-archive reason.
                    KeepReason kr =
                            archiveVerdict(extractor.getErrorByArchive().get(archive));
                    kr = fromTemp ? kr.inside(archive) : kr;
                    // A failing archive file raises its own status at once. A folder only records
                    // the damage, which is applied later and only if something was read from it or
                    // it already has a verdict.
                    if (isArchive(owner)) {
                        stateFor(folderFacts, owner).raiseStatus(kr);
                    } else {
                        FolderState st = stateFor(folderFacts, owner);
                        st.damaged = true;
                        // The first damage verdict wins; later failures in the same folder do not
                        // replace it.
                        if (st.damageVerdict == null) {
                            st.damageVerdict = kr;
                        }
                    }
                }
                // Entries the extractor did not extract; each becomes an error reason on the
                // owner, or the file-cap reason for the "…" marker.
                List<String> problems = extractor.getProblemsByArchive().get(archive);
                if (problems != null) {
                    FolderState st = stateFor(folderFacts, owner);
                    for (String problem : problems) {
                        KeepReason r = unsafeNameVerdict(problem);
                        st.raiseStatus(fromTemp ? r.inside(archive) : r);
                    }
                }
            });

            // Extracted files that could not be opened keep their original archive, named by the
            // inner file.
            for (Path broken : extractor.getSkippedPaths()) {
                Path fromTemp = tempDir != null && broken.startsWith(tempDir)
                        ? extractor.originalArchiveOf(broken) : null;
                if (fromTemp != null && !fromTemp.startsWith(archiveAbs)) {
                    stateFor(folderFacts, fromTemp).raiseStatus(
                            KeepReason.of("error", "free.keep.cantOpen").inside(broken));
                }
            }
            // Archives nested too deep to extract keep their outer archive, naming the nested
            // file.
            for (Path nested : extractor.getTooDeepArchives()) {
                Path fromTemp = tempDir != null && nested.startsWith(tempDir)
                        ? extractor.originalArchiveOf(nested) : null;
                if (fromTemp != null && !fromTemp.startsWith(archiveAbs)) {
                    stateFor(folderFacts, fromTemp).raiseStatus(KeepReason.of("error",
                            "free.keep.archiveTooDeep", String.valueOf(nested.getFileName())));
                }
            }

            // An archive or folder that changed while it was read is kept.
            folderFacts.forEach((path, state) -> {
                // Every container is statted again after reading. If it could not be statted when
                // first seen (size -1), it is kept as cantOpen. Any size or time difference gives
                // "changed", which outranks every other reason.
                long[] now = fileStamp(path);
                if (state.size < 0 || now[0] != state.size || now[1] != state.modified) {
                    state.raiseStatus(state.size < 0
                            ? KeepReason.of("error", "free.keep.cantOpen")
                            : KeepReason.simple("changed"));
                }
            });
        }
        // Reached only when nothing above threw.
        kept = true;
        } finally {
            // Temporary files are removed right away when the walk fails.
            if (!kept) {
                scanned.deleteTempDir();
                result.deleteTempPaths();
            }
        }

        // Counts every parsed message, duplicates included; it reaches the report as messages
        // seen.
        int messagesSeen = result.getMessages().size();
        // Messages already imported under a limit by earlier scans. With a limit of 100 and 95
        // used, only 5 new messages are imported, and the rest are skipped with their hashes kept
        // in pendingHashes.
        int used = messageLimit == Integer.MAX_VALUE ? 0 : mediaStore.load();
        int duplicates = 0;
        int imported = 0;
        int skipped = 0;
        // Hashes left out because the limit was reached
        Set<String> pendingHashes = new HashSet<>();
        Map<String, List<Message>> byConversation = new LinkedHashMap<>();
        Map<String, String> chatOfHash = new HashMap<>();
        Set<String> mediaStored = new HashSet<>();
        // hash → name under which the media was stored
        Map<String, String> mediaName = new HashMap<>();
        int written = 0;
        try {
            for (Message m : result.getMessages()) {
                if (cancelled) {
                    break;
                }
                // Recorded before the duplicate test, so media of messages already in the archive
                // can still be matched to their conversation by copyMedia.
                chatOfHash.putIfAbsent(m.hash(), m.conversationId());
                // known holds earlier hashes and those added in this loop, so a message repeated
                // within this scan also counts as a duplicate.
                if (known.contains(m.hash())) {
                    duplicates++;
                    continue;
                }
                // Duplicates never count against the limit; only new messages beyond it are
                // skipped.
                if (used + imported >= messageLimit) {
                    skipped++;
                    pendingHashes.add(m.hash());
                    continue;
                }
                // Added at once so a later copy in the same scan is a duplicate. The file is saved
                // only after the messages are written.
                known.add(m.hash());
                imported++;
                byConversation.computeIfAbsent(m.conversationId(), c -> new ArrayList<>()).add(m);
            }
            // Runs before messages are written so mediaName can give each message a "file" field.
            // Because it checks known, media of earlier-archived messages are copied too.
            copyMedia(result, known, chatOfHash, root, mediaStored, mediaName, on);
            if (mediaCopied + mediaPresent + mediaFailed > 0) {
                on.accept(mediaFailed > 0
                        ? Messages.translate("log.mediaSummaryFailed", mediaCopied, mediaPresent, mediaFailed)
                        : Messages.translate("log.mediaSummary", mediaCopied, mediaPresent));
            }
            for (Map.Entry<String, List<Message>> entry : byConversation.entrySet()) {
                Conversation conversation = result.getConversations().get(entry.getKey());
                List<Message> messages = entry.getValue();
                // Sorting is per scan batch only; the batch is appended after whatever the file
                // already holds.
                messages.sort(Comparator.comparingLong(Message::timestamp));
                Path convDir = root.resolve("conversations").resolve(conversationDirName(conversation));
                Files.createDirectories(convDir);
                writeMessages(convDir.resolve("messages.jsonl"), messages, mediaName);
                // The meta count is the file's total line count after appending, so it covers
                // every scan, not just this one.
                writeConversationMeta(convDir.resolve("meta.json"), conversation,
                        countLines(convDir.resolve("messages.jsonl")));
                written += messages.size();
                on.accept("  " + Messages.translate("log.conversation", conversation.title(), messages.size()));
            }
        } finally {
            // Temporary files are always removed once writing ends, whether it finished, was
            // cancelled or threw.
            scanned.deleteTempDir();
            result.deleteTempPaths();
        }

        // Saved only after the writes succeed; an exception above leaves the old index in place.
        saveHashes(hashFile, known);
        if (messageLimit != Integer.MAX_VALUE) {
            mediaStore.save(used + imported);
        }

        // added is the number of lines actually written, which can fall short of imported if the
        // scan was cancelled before writing.
        ScanCounts counts = new ScanCounts(sourcesRead, messagesSeen,
                written, duplicates, byConversation.size(), errors, skipped);
        writeReport(root.resolve("report.txt"), counts, result);

        // Read back from the written files rather than taken from known, so cleanup rests on what
        // the archive actually holds. After a cancel it is empty.
        Set<String> stored = cancelled ? Set.of() : collectHashes(root.resolve("conversations"));

        // Sources read whole and unchanged: cleanable once every message and
        // every attachment they brought is in the archive.
        if (!cancelled && !pending.isEmpty()) {
            for (PendingEntry c : pending) {
                int missingMedia = 0;
                // Counts attachment paths from this source that copyMedia did not store.
                for (String h : c.hashes()) {
                    if (!mediaStored.contains(h)) {
                        missingMedia++;
                    }
                }
                // All message hashes stored and all brought media stored: the source is offered
                // whole with its pre-read stamp.
                if (stored.containsAll(c.counts().keySet()) && missingMedia == 0) {
                    folders.add(new CleanupFolder(c.path(), c.size(), c.modified(), null, null));
                } else if (stored.containsAll(c.counts().keySet())) {
                    // Messages are stored but media is missing: kind "lossy", which is among the
                    // deletable kinds.
                    whyKept.put(c.path(), countVerdict("lossy", "free.keep.mediaNotCopied",
                            missingMedia, -1));
                } else {
                    // Some messages are not stored. summarize says whether the limit held them
                    // back ("trial") or not.
                    whyKept.put(c.path(), summarize(c.counts(), stored, pendingHashes));
                }
            }
        }

        if (!cancelled) {
        // The stamp from first touch is preferred; sources never stamped are statted now, and -1
        // marks unreadable.
        whyKept.forEach((path, reason) -> {
            long[] stat = stampedAt.get(path);
            if (stat == null) {
                stat = fileStamp(path);
            }
            Map<String, Integer> held = messagesPerTouchedPath.get(path);
            Set<String> groups = held == null ? null : held.keySet();
            // Deletable only for mild reasons, when the file was readable
            // and every message read from it is stored.
            boolean deletable = deletableKinds.contains(reason.kind())
                    && !unstampedAt.contains(path)
                    && stat[0] >= 0
                    && groups != null && !groups.isEmpty()
                    && stored.containsAll(groups);
            KeepReason shown = reason;
            // A plain "database" reason is replaced by the message count when all are stored, or
            // by a trial or not-all-stored summary otherwise.
            if ("database".equals(reason.kind()) && reason.args().isEmpty()
                    && groups != null && !groups.isEmpty()) {
                shown = stored.containsAll(groups)
                        ? new KeepReason("database", "free.keep.databaseCount",
                                List.of(Messages.formatCount(total(held))))
                        : summarize(held, stored, pendingHashes);
            }
            items.add(new CleanupItem(path, shown.key(), stat[0], stat[1], deletable, shown.args()));
        });

        folderFacts.forEach((path, state) -> {
            // Files not stored: media of a parsed chat, or something else.
            state.namesByKey.forEach((key, name) -> {
                if (!mediaStored.contains(key)) {
                    (mediaSeen.contains(key) ? state.mediaNames : state.otherNames).add(name);
                }
            });
            // A damaged folder from which nothing was read and which has no verdict is left out
            // entirely; otherwise its damage reason is raised.
            if (state.damaged) {
                if (state.fileCount == 0 && state.worstVerdict == null) {
                    return;
                }
                state.raiseStatus(state.damageVerdict != null
                        ? state.damageVerdict
                        : KeepReason.of("error", "free.keep.archiveDamaged"));
            }

            // Nothing read and nothing wrong: not listed at all
            if (state.fileCount == 0 && state.worstVerdict == null) {
                // A container that was read but has an empty hash map and no verdict passes this
                // check and goes on to the content tests below.
                return;
            }

            // Any verdict, or any unstored message, makes the container kept and not deletable.
            KeepReason emptyVerdict = state.worstVerdict;
            if (emptyVerdict == null && !stored.containsAll(state.counts.keySet())) {
                emptyVerdict = summarize(state.counts, stored, pendingHashes);
            }
            if (emptyVerdict != null) {
                items.add(new CleanupItem(path, emptyVerdict.key(),
                        state.size, state.modified, false, emptyVerdict.args()));
            } else if (state.otherNames.isEmpty() && state.unreadableRows.isEmpty()
                    && state.mediaNames.isEmpty()) {
                folders.add(new CleanupFolder(path, state.size, state.modified, null, null));
            } else if (state.otherNames.isEmpty() && !state.mediaNames.isEmpty()) {
                KeepReason dm = countVerdict("archiveOther", "free.keep.mediaNotCopied",
                        state.mediaNames.size(), -1);
                items.add(new CleanupItem(path, dm.key(),
                        state.size, state.modified, true, dm.args()));
            } else if (state.otherNames.isEmpty()) {
                List<String> row = state.unreadableRows.get(0);
                KeepReason dc = new KeepReason("database", "free.keep.databaseCount",
                        List.of(row.get(1))).inside(Path.of(row.get(0)));
                items.add(new CleanupItem(path, dc.key(),
                        state.size, state.modified, true, dc.args()));
            } else {
                // Other files remain: listed by name, still marked deletable.
                KeepReason ak = KeepReason.of("archiveOther", "free.keep.otherTypes",
                        CleanupText.summarize(state.otherNames));
                items.add(new CleanupItem(path, ak.key(), state.size, state.modified, true, ak.args()));
            }
        });
        }

        return counts;
    }

    /** Reason kinds under which a source may still be offered for deletion. */
    static final Set<String> deletableKinds =
            Set.of("database", "lossy", "noDate", "sameMessage");

    /** Severity of each reason kind; the higher one wins in {@link FolderState#raiseStatus}. */
    private static final Map<String, Integer> severityRank = Map.of(
            "noMessages", 1, "lossy", 1, "noDate", 1, "sameMessage", 1,
            "notAllStored", 2, "trial", 3, "locked", 4, "error", 5,
            "changed", 6);

    /** What was learnt about one archive or folder while its files were read. */
    private static final class FolderState {
        /** Size and modification time when first seen, -1 if unreadable. */
        long size = -1;
        long modified = -1;
        /** Message hashes read from it, with their number of occurrences. */
        final Map<String, Integer> counts = new HashMap<>();
        /** Names of files that are neither imported nor media of a parsed chat. */
        final List<String> otherNames = new ArrayList<>();
        /** Key of every file seen inside, mapped to its display name. */
        final Map<String, String> namesByKey = new LinkedHashMap<>();
        /** Names of chat media that were not stored. */
        final List<String> mediaNames = new ArrayList<>();
        /** Sources read without a verdict: [file name, formatted message count]. */
        final List<List<String>> unreadableRows = new ArrayList<>();
        /** The most severe reason found so far. */
        KeepReason worstVerdict;
        /** Number of sources parsed from it. */
        int fileCount;

        /** Set when a folder (not an archive) failed to extract. */
        boolean damaged;
        KeepReason damageVerdict;
        /**
         * Replaces only on strictly higher rank. Starting from "trial" (3), a later "lossy" (1) is
         * ignored, while "error" (5) replaces it.
         */
        void raiseStatus(KeepReason verdict) {
            if (worstVerdict == null || severityRank.getOrDefault(verdict.kind(), 0)
                    > severityRank.getOrDefault(worstVerdict.kind(), 0)) {
                worstVerdict = verdict;
            }
        }
    }

    /**
     * The stamp is taken once, when the container is first met; later lookups reuse it, which is
     * what the final change check compares against.
     */
    private static FolderState stateFor(Map<Path, FolderState> states, Path owner) {
        return states.computeIfAbsent(owner, o -> {
            FolderState s = new FolderState();
            long[] stat = fileStamp(o);
            s.size = stat[0];
            s.modified = stat[1];
            return s;
        });
    }

    /**
     * Compares the lower-cased file name's extension only; contents are not inspected.
     */
    private static boolean isArchive(Path file) {
        String n = String.valueOf(file.getFileName()).toLowerCase(Locale.ROOT);
        return n.endsWith(".zip") || n.endsWith(".7z") || n.endsWith(".rar");
    }

    private static boolean isZip(Path file) {
        return String.valueOf(file.getFileName()).toLowerCase(Locale.ROOT).endsWith(".zip");
    }

    /** Operating-system clutter that does not count as content. */
    static boolean isJunkEntry(String entryPath) {
        // Backslashes become slashes first, so Windows-style entry names are matched too. __MACOSX
        // is caught at the start or at any depth.
        String p = entryPath.replace('\\', '/');
        if (p.startsWith("__MACOSX/") || p.contains("/__MACOSX/")) {
            return true;
        }
        String name = p.substring(p.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        return name.equals("thumbs.db")
                || name.equals("desktop.ini")
                || name.equals(".ds_store")
                || name.startsWith("._");
    }

    /** Same as {@link #isJunkEntry}, relative to the extraction folder when inside it. */
    private static boolean isJunkPath(Path file, Path tempDir) {
        // Inside the temp dir only the relative part is tested, so a name like ._x is judged by
        // its path in the archive, not by the extraction folder's location.
        String p = tempDir != null && file.startsWith(tempDir)
                ? tempDir.relativize(file).toString()
                : file.toString();
        return isJunkEntry(p);
    }

    /** Lists the entries of a zip into the state without extracting them. */
    private static void scanZipEntries(Path zip, FolderState state) {
        // Reads the zip's entries in sequence without extracting them. Directories, junk and names
        // ending in _chat.txt are not listed. Any read or runtime failure marks the container
        // damaged.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (entry.isDirectory() || isJunkEntry(name)
                        || name.toLowerCase(Locale.ROOT).endsWith("_chat.txt")) {
                    continue;
                }
                // Keys come from AttachmentSource.archiveKey so they can be compared with stored
                // media paths; the display name is the last path segment.
                state.namesByKey.putIfAbsent(
                        AttachmentSource.archiveKey(zip, name),
                        name.substring(name.replace('\\', '/').lastIndexOf('/') + 1));
            }
        } catch (IOException | RuntimeException e) {
            state.raiseStatus(KeepReason.of("error", "free.keep.damaged"));
        }
    }

    /** How many messages of a source are not stored, and whether the limit held them back. */
    private static KeepReason summarize(Map<String, Integer> counts,
                                        Set<String> stored, Set<String> pending) {
        // With counts {a:2, b:1, c:1}, stored {a} and pending {b}, unstored is 2 and unread is 1
        // out of a total of 4, so the result is "trial" with 1 of 4.
        int unstored = 0;
        int unread = 0;
        for (var e : counts.entrySet()) {
            if (!stored.contains(e.getKey())) {
                unstored += e.getValue();
                if (pending.contains(e.getKey())) {
                    unread += e.getValue();
                }
            }
        }
        int total = total(counts);
        return unread > 0
                ? countVerdict("trial", "free.keep.trialCount", unread, total)
                : countVerdict("notAllStored", "free.keep.notAllStoredCount", unstored, total);
    }

    /** Adds the hash of every message in {@code part} to {@code byKind}. */
    private static Map<String, Integer> countKinds(
            Map<String, Integer> byKind, ImportResult part) {
        // Occurrences are kept, so a hash seen twice counts 2; it returns the same map to allow
        // inline use.
        for (Message m : part.getMessages()) {
            byKind.merge(m.hash(), 1, Integer::sum);
        }
        return byKind;
    }

    /**
     * Sums occurrences, not distinct hashes.
     */
    private static int total(Map<String, Integer> counts) {
        int n = 0;
        for (int c : counts.values()) {
            n += c;
        }
        return n;
    }

    /** Keys with a ".one" variant for a count of 1. */
    static final Set<String> singularKeys = Set.of(
            "free.keep.emptyText", "free.keep.noDateCount", "free.keep.sameMessageCount",
            "free.keep.trialCount", "free.keep.notAllStoredCount", "free.keep.notMessages",
            "free.keep.strayLines", "free.keep.archiveOthers", "free.keep.mediaNotCopied");

    /** Keys with an ".only" variant when the total is 1. */
    static final Set<String> onlyKeys = Set.of(
            "free.keep.emptyText", "free.keep.mmsMedia", "free.keep.pollEtc",
            "free.keep.stickerEtc", "free.keep.noDateCount", "free.keep.trialCount",
            "free.keep.notAllStoredCount");

    /** A reason with a count and, if {@code total} is not negative, the total as arguments. */
    static KeepReason countVerdict(String kind, String key, int count, int total,
                                   String... namedArgs) {
        // ".only" takes precedence over ".one": count 1 with total 1 on free.keep.trialCount gives
        // ".only". The arguments are the named ones, then the count, then the total when it is not
        // negative.
        String verdictKey = key;
        if (total == 1 && onlyKeys.contains(key)) {
            verdictKey = key + ".only";
        } else if (count == 1 && singularKeys.contains(key)) {
            verdictKey = key + ".one";
        }
        List<String> args = new ArrayList<>(List.of(namedArgs));
        args.add(Messages.formatCount(count));
        if (total >= 0) {
            args.add(Messages.formatCount(total));
        }
        return new KeepReason(kind, verdictKey, args);
    }

    /** An archive entry that was not extracted; "…" stands for the file cap being reached. */
    static KeepReason unsafeNameVerdict(String entry) {
        // The "…" marker is the only entry that maps to the file-cap reason; every other entry is
        // named as an unsafe name.
        if ("…".equals(entry)) {
            return KeepReason.of("error", "free.keep.fileCap",
                    Messages.formatCount(200_000L));
        }
        return KeepReason.of("error", "free.keep.unsafeName", entry);
    }

    /** (size, modified), or {-1, -1} if the file cannot be read. */
    private static long[] fileStamp(Path file) {
        // Any read failure yields {-1, -1}, which callers treat as unreadable.
        try {
            return new long[]{
                    Files.size(file), Files.getLastModifiedTime(file).toMillis()};
        } catch (IOException e) {
            return new long[]{-1, -1};
        }
    }

    /** Why a source is kept: a kind, a translation key and its arguments. */
    record KeepReason(String kind, String key, List<String> args) {
        KeepReason {
            // Copied so the reason cannot change after construction; List.copyOf also rejects null
            // elements.
            args = List.copyOf(args);
        }

        static KeepReason simple(String kind) {
            // The key is the kind prefixed with "free.keep.", with no arguments.
            return new KeepReason(kind, "free.keep." + kind, List.of());
        }

        static KeepReason of(String kind, String key, String... args) {
            return new KeepReason(kind, key, List.of(args));
        }

        /** The same reason, said about the given file inside a container:
         *  arguments are the file name, the original key, then its arguments. */
        KeepReason inside(Path file) {
            // Keeps the kind, and so the severity and deletability, while changing only the
            // message. Wrapping twice nests the original key twice.
            List<String> all = new ArrayList<>();
            all.add(String.valueOf(file.getFileName()));
            all.add(key);
            all.addAll(args);
            return new KeepReason(kind, "free.keep.inside", all);
        }
    }

    /** Skip groups in the order in which they are reported. */
    private static final List<String> lossyKeys =
            List.of("notMessage", "emptyText", "strayLine", "media", "poll", "sticker");

    /** The reason a parsed source must be kept, or null if it was read cleanly. */
    static KeepReason conversationKeepReason(ImportResult result) {
        List<Message> messages = result.getMessages();
        // With no messages, the result's source name carries a note on why none were found; an
        // unknown note gives the empty-chat reason.
        if (messages.isEmpty()) {
            String note = result.getSourceName();
            if ("noLines".equals(note)) {
                return KeepReason.of("noMessages", "free.keep.noWhatsAppLines");
            }
            if ("noChatFile".equals(note)) {
                return KeepReason.of("noMessages", "free.keep.noChatTxt");
            }
            if ("notFormat".equals(note)) {
                return KeepReason.of("noMessages", "free.keep.notChatFormat",
                        String.valueOf(result.getSourceDetail()));
            }
            return KeepReason.of("noMessages", "free.keep.emptyChat");
        }
        int all = messages.size();

        // Warnings or skipped content: report the first skip group that occurred
        if (!result.getWarnings().isEmpty() || !result.getSkipCounts().isEmpty()) {
            for (String group : lossyKeys) {
                Integer n = result.getSkipCounts().get(group);
                if (n == null || n == 0) {
                    continue;
                }
                KeepReason inner;
                switch (group) {
                    case "notMessage" -> inner = countVerdict("lossy", "free.keep.notMessages", n, -1);
                    case "emptyText" -> inner = countVerdict("lossy", "free.keep.emptyText", n, all);
                    case "strayLine" -> inner = countVerdict("lossy", "free.keep.strayLines", n, -1);
                    case "media" -> inner = countVerdict("lossy", "free.keep.mmsMedia", n, all);
                    case "poll" -> inner = countVerdict("lossy", "free.keep.pollEtc", n, all);
                    default -> inner = countVerdict("lossy", "free.keep.stickerEtc", n, all);
                }
                return inner;
            }
            // Warnings without any counted skip group give a plain "lossy" reason.
            return KeepReason.simple("lossy");
        }

        int noTime = 0;
        Set<String> distinct = new HashSet<>();
        for (Message m : messages) {
            // A timestamp of zero or below counts as missing; repeated hashes count as the same
            // message.
            if (m.timestamp() <= 0) {
                noTime++;
            }
            distinct.add(m.hash());
        }
        if (noTime > 0) {
            // Missing dates are reported before repeated messages, so with both present only
            // "noDate" appears.
            return countVerdict("noDate", "free.keep.noDateCount", noTime, all);
        }
        if (distinct.size() < messages.size()) {
            return countVerdict("sameMessage", "free.keep.sameMessageCount",
                     messages.size() - distinct.size(), all);
        }

        return null;
    }

    /** Maps a failure to read a source to a reason. */
    static KeepReason verdictFor(Throwable e) {
        // Walks the cause chain; the first link matching any test decides. NoSuchFileException
        // comes before FileSystemException because it is a subclass of it.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof NoSuchFileException) {
                return KeepReason.of("error", "free.keep.gone");
            }
            if (t instanceof FileSystemException) {
                return KeepReason.of("error", "free.keep.cantOpen");
            }
            if (t instanceof CharacterCodingException) {
                return KeepReason.of("error", "free.keep.badEncoding");
            }
            if (t instanceof SQLException sql) {
                // Matched on the upper-cased message text, so the test ignores case.
                String msg = String.valueOf(sql.getMessage()).toUpperCase(Locale.ROOT);
                // A busy, locked or inaccessible database is not a damaged one
                if (msg.contains("BUSY") || msg.contains("LOCKED")
                        || msg.contains("CANTOPEN") || msg.contains("PERM") || msg.contains("AUTH")) {
                    return KeepReason.of("error", "free.keep.cantOpen");
                }
                return KeepReason.of("error", "free.keep.damaged");
            }
            // && binds tighter than ||, so the "JSON parse error" prefix is required only for
            // IllegalArgumentException.
            if (t instanceof XMLStreamException
                    || t instanceof EOFException
                    || t instanceof ZipException
                    || t instanceof IllegalArgumentException
                    && String.valueOf(t.getMessage()).startsWith("JSON parse error")) {
                return KeepReason.of("error", "free.keep.damaged");
            }
        }
        // Reached when nothing in the chain matches.
        return KeepReason.of("error", "free.keep.readFailed");
    }

    /** Maps a failure to extract a whole archive to a reason. */
    static KeepReason archiveVerdict(Throwable e) {
        // A null throwable skips the loop and gives archiveDamaged.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof NoSuchFileException) {
                return KeepReason.of("error", "free.keep.gone");
            }
            if (t instanceof FileSystemException) {
                return KeepReason.of("error", "free.keep.cantOpen");
            }
        }
        return KeepReason.of("error", "free.keep.archiveDamaged");
    }

    /** The hash field of a message line. */
    private static final Pattern hashPattern =
            Pattern.compile("\"hash\":\"([0-9a-f]{64})\"");

    /** The hashes of the messages actually written in the archive; empty if it cannot be read. */
    private static Set<String> collectHashes(Path conversations) {
        // A missing conversations folder gives an empty set, so nothing counts as stored.
        Set<String> found = new HashSet<>();
        if (!Files.isDirectory(conversations)) {
            return found;
        }
        try (Stream<Path> dirs = Files.list(conversations)) {
            // Only direct subfolders holding a regular messages.jsonl are read.
            for (Path dir : (Iterable<Path>) dirs::iterator) {
                Path messages = dir.resolve("messages.jsonl");
                if (!Files.isRegularFile(messages)) {
                    continue;
                }
                try (Stream<String> lines = Files.lines(messages, StandardCharsets.UTF_8)) {
                    lines.forEach(line -> {
                        // The last match is the hash field, which ends the line
                        Matcher m = hashPattern.matcher(line);
                        // Taking the last match relies on writeMessages always putting the hash
                        // last in every line.
                        String last = null;
                        while (m.find()) {
                            last = m.group(1);
                        }
                        if (last != null) {
                            found.add(last);
                        }
                    });
                }
            }
        } catch (IOException | UncheckedIOException e) {
            // A failure partway through discards the partial set, so nothing is judged stored
            // rather than only some of it.
            return new HashSet<>();
        }
        return found;
    }

    /** Copies the media of archived messages into their conversation folders. */
    private void copyMedia(ImportResult result, Set<String> imported, Map<String, String> chatOfHash,
                           Path root, Set<String> proven, Map<String, String> nameUsed,
                           Consumer<String> on) {
        // One MediaStore per conversation folder, shared by all attachments bound for that folder.
        Map<Path, MediaStore> stores = new HashMap<>();
        // Each (conversation folder, file) pair is stored only once
        Map<String, MediaStore.StoreResult> results = new HashMap<>();

        for (var entry : result.getAttachmentsByChat().entrySet()) {
            if (cancelled) {
                break;
            }
            // Keys are message hashes, which is why the conversation is found through chatOfHash.
            String hash = entry.getKey();
            String conversationId = chatOfHash.get(hash);
            Conversation conversation = conversationId == null
                    ? null : result.getConversations().get(conversationId);
            // Media of messages left out by the limit, or of an unknown conversation, is not
            // copied.
            if (conversation == null || !imported.contains(hash)) {
                continue;
            }
            Path convDir = root.resolve("conversations")
                    .resolve(conversationDirName(conversation));
            MediaStore store = stores.computeIfAbsent(convDir, MediaStore::new);
            for (AttachmentSource att : entry.getValue()) {
                // A newline joins folder and path so the pair forms one map key; the same
                // attachment in two conversations is stored in each.
                String key = convDir + "\n" + att.absolutePath();
                MediaStore.StoreResult r = results.get(key);
                if (r == null) {
                    logThrottled(Messages.translate("log.media", att.key()));
                    r = store.importMedia(att);
                    results.put(key, r);
                    switch (r.status()) {
                        case COPIED -> mediaCopied++;
                        case PRESENT -> mediaPresent++;
                        default -> {
                            mediaFailed++;
                            on.accept("  " + Messages.translate("log.mediaFailed", att.key()));
                        }
                    }
                }
                // Only stored results count as proven. A message's "file" field gets the first
                // stored relative path.
                if (r.isStored()) {
                    proven.add(att.absolutePath());
                    nameUsed.putIfAbsent(hash, r.relativePath());
                }
            }
        }
    }

    // ------------------------------------------------------------------- files

    private static void writeMessages(Path file, List<Message> messages,
                                      Map<String, String> fileByHash) {
        // One JSON object per line in fixed field order, with hash last, as collectHashes expects.
        // APPEND with CREATE adds to an existing file or starts a new one.
        StringBuilder body = new StringBuilder();
        for (Message m : messages) {
            body.append('{')
                    .append("\"ts\":").append(m.timestamp()).append(',')
                    .append("\"sender\":").append(jsonString(m.sender())).append(',')
                    .append("\"text\":").append(jsonString(m.text())).append(',')
                    .append("\"attachment\":").append(jsonString(m.attachment())).append(',');
            String kept = fileByHash.get(m.hash());
            if (kept != null) {
                // where the media of this message was stored
                body.append("\"file\":").append(jsonString(kept)).append(',');
            }
            body.append("\"system\":").append(m.system()).append(',')
                    .append("\"hash\":").append(jsonString(m.hash()))
                    .append("}\n");
        }
        try {
            Files.writeString(file, body.toString(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Propagates out of scan; its finally still removes temporary files, but the hash
            // index is not saved.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Overwritten on every scan, unlike messages.jsonl.
     */
    private static void writeConversationMeta(Path file, Conversation c, long messages) {
        String body = "{"
                + "\"id\":" + jsonString(c.id()) + ","
                + "\"title\":" + jsonString(c.title()) + ","
                + "\"platform\":" + jsonString(c.platform().getKey()) + ","
                + "\"messages\":" + messages
                + "}\n";
        try {
            Files.writeString(file, body, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void writeReport(Path file, ScanCounts counts, ImportResult result) {
        StringBuilder r = new StringBuilder();
        String title = Messages.translate("report.title");
        r.append(title).append('\n');
        // The underline is as long as the translated title, counted in chars.
        r.append("=".repeat(title.length())).append("\n\n");
        r.append(Messages.translate("report.sourcesRead", counts.getSourcesRead())).append('\n');
        r.append(Messages.translate("report.messagesSeen", counts.getMessagesSeen())).append('\n');
        r.append(Messages.translate("report.added",
                counts.getAdded())).append('\n');
        r.append(Messages.translate("report.duplicates", counts.getDuplicates())).append('\n');
        r.append(Messages.translate("report.conversations", counts.getConversations())).append('\n');
        r.append(Messages.translate("report.mediaCopied", mediaCopied)).append('\n');
        r.append(Messages.translate("report.mediaPresent", mediaPresent)).append('\n');
        if (mediaFailed > 0) {
            r.append(Messages.translate("report.mediaFailed", mediaFailed)).append('\n');
        }
        // A blank line ends the counts; notes follow only when there are warnings.
        r.append(Messages.translate("report.errors", counts.getErrors())).append("\n\n");
        if (!result.getWarnings().isEmpty()) {
            r.append(Messages.translate("report.notes")).append('\n');
            result.getWarnings().forEach(w -> r.append("  - ").append(w).append('\n'));
        }
        try {
            Files.writeString(file, r.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * One hash per line; blank lines, such as a trailing one, are dropped.
     */
    private static Set<String> readHashes(Path file) throws IOException {
        Set<String> hashes = new HashSet<>();
        if (Files.exists(file)) {
            hashes.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
            hashes.remove("");
        }
        return hashes;
    }

    private static void saveHashes(Path file, Set<String> hashes) throws IOException {
        // 65 chars per line: a 64-character hash plus a newline.
        StringBuilder sb = new StringBuilder(hashes.size() * 65);
        for (String h : hashes) {
            sb.append(h).append('\n');
        }
        Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
    }

    /**
     * An unreadable file counts as 0 lines, so the meta count then reads 0.
     */
    private static long countLines(Path file) {
        try (Stream<String> lines = Files.lines(file, StandardCharsets.UTF_8)) {
            return lines.count();
        } catch (IOException e) {
            return 0;
        }
    }

    /** Deterministic folder name: the same conversation always ends up in the same place. */
    private static String conversationDirName(Conversation c) {
        // A title "Mum & Dad!" becomes the slug "mum-dad": runs of other characters collapse to
        // one dash, and edge dashes are removed; letters of any script stay, so "Иван" gives
        // "иван". The name is the platform key, a dash, then the slug.
        String slug = c.title().toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", "-")
                .replaceAll("(^-|-$)", "");
        String name = c.platform().getKey() + "-" + slug;
        return name.isEmpty() ? c.platform().getKey() : name;
    }

    /** Minimal JSON string escaping. */
    private static String jsonString(String s) {
        // Null becomes the JSON literal null, not a quoted string.
        if (s == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(s.length() + 2);
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        out.append('"');
        return out.toString();
    }
}
