package com.bralalix.core.importer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;

/**
 * The output of an importer: normalised conversations + their messages.
 *
 * <p>Also collects non-fatal skip/warning counts.
 */
public final class ImportResult {

    private final Map<String, Conversation> conversations = new LinkedHashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private int messageCount;
    /** Reason-code → how many messages were skipped for that reason (see {@link #countSkip}). */
    private final Map<String, Integer> skipCounts = new LinkedHashMap<>();
    /** Human source label; the first one set wins. */
    private String sourceName;
    private String sourceDetail;

    // ── Attachments ───────────────────────────────────────────────────
    /** Attachment sources keyed by message hash, each logged against its message. */
    private final Map<String, List<AttachmentSource>> attachmentsByChat = new LinkedHashMap<>();
    /** Temporary paths to clean up once parsed. */
    private final List<Path> tempPaths = new ArrayList<>();

    /** Registers an attachment source for {@code message}. */
    public void addAttachment(Message message, AttachmentSource source) {
        attachmentsByChat.computeIfAbsent(message.hash(), k -> new ArrayList<>()).add(source);
    }

    /** The attachment sources keyed by message hash. */
    public Map<String, List<AttachmentSource>> getAttachmentsByChat() {
        // The live map is returned, so changes made by callers show up here.
        return attachmentsByChat;
    }

    /** Records a temporary path to delete after parsing (see {@link #deleteTempPaths}). */
    public void addTempPath(Path p) { tempPaths.add(p); }

    /** Best-effort delete of any temporary paths recorded via {@link #addTempPath}. */
    public void deleteTempPaths() {
        for (Path p : tempPaths) {
            try (Stream<Path> walk = Files.walk(p)) {
                // Reverse order visits children before their parent directory, so each directory
                // is empty by the time it is deleted. A plain file walks to just itself.
                walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                    try { Files.deleteIfExists(path); } catch (IOException ignored) { }
                });
            } catch (IOException | RuntimeException ignored) { }
        }
        // The list is cleared even when some deletes failed, so a second call never retries them.
        tempPaths.clear();
    }

    public void addConversation(Conversation convo, List<Message> convoMessages) {
        // The first conversation registered for a key is kept. Its messages are still appended on
        // every call, so adding the same key twice adds both message lists.
        conversations.putIfAbsent(convo.id(), convo);
        messages.addAll(convoMessages);
    }

    public void addWarning(String w) { warnings.add(w); }

    public void incrementMessageCount() { messageCount++; }

    // ── Skip accounting ─────────────────────────────────────────────────

    /** Reason: a metadata/system event, not a message. */
    public static final String NOT_MESSAGE = "notMessage";
    /** Reason: a message whose text couldn't be recovered (e.g. unreadable iMessage body). */
    public static final String EMPTY_TEXT = "emptyText";
    /** Reason: a line that didn't match the message pattern. */
    public static final String STRAY_LINE = "strayLine";
    /** Reason: media. */
    public static final String MEDIA = "media";
    /** Reason: a poll. */
    public static final String POLL = "poll";
    /** Reason: a sticker. */
    public static final String STICKER = "sticker";

    // ── Flat-file importer reasons ──────────────────────────────────────
    /** No lines to read. */
    public static final String NO_LINES = "noLines";
    /** No chat file found. */
    public static final String NO_CHAT_FILE = "noChatFile";
    /** Not a recognizable chat-export format. */
    public static final String NOT_FORMAT = "notFormat";

    /** Counts one message skipped for {@code reason} (also bumps the total). */
    public void countSkip(String reason) {
        // Skipped messages still count toward the total, so getMessageCount() can differ from
        // getMessages().size(). The two are tracked independently.
        messageCount++;
        skipCounts.merge(reason, 1, Integer::sum);
    }

    /** Reason → skipped count. Empty when nothing was skipped. */
    public Map<String, Integer> getSkipCounts() { return skipCounts; }

    /** Sets the human source label; first non-null wins. */
    public void setSource(String name, String detail) {
        // A call with a null name leaves the label unset, so a later call can still set it. The
        // detail is only ever taken together with the name.
        if (sourceName == null) { sourceName = name; sourceDetail = detail; }
    }

    /** The human source name and a short detail, or null. */
    public String getSourceName() { return sourceName; }
    public String getSourceDetail() { return sourceDetail; }

    public int getMessageCount() { return messageCount; }
    public Map<String, Conversation> getConversations() { return conversations; }
    public List<Message> getMessages() { return messages; }
    public List<String> getWarnings() { return warnings; }

    /** Merges another result into this one. */
    public void merge(ImportResult other) {
        // Unlike addConversation, putAll lets the other result's conversation replace this one's
        // on the same key.
        conversations.putAll(other.conversations);
        messages.addAll(other.messages);
        warnings.addAll(other.warnings);
        messageCount += other.messageCount;
        other.skipCounts.forEach((k, v) -> skipCounts.merge(k, v, Integer::sum));
        // This result's own label is kept when it was already set.
        setSource(other.sourceName, other.sourceDetail);
        // Lists for the same message hash are concatenated, not replaced.
        other.attachmentsByChat.forEach((k, v) -> attachmentsByChat
                .computeIfAbsent(k, kk -> new ArrayList<>()).addAll(v));
        // The other result's temp paths are copied, not moved. Its own list still holds them, so
        // deleting from either result covers the same paths.
        tempPaths.addAll(other.tempPaths);
    }
}
