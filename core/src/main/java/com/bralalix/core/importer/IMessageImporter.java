package com.bralalix.core.importer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.sqlite.SQLiteConfig;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.model.Platform;

/**
 * Imports a macOS iMessage {@code chat.db} SQLite database.
 *
 * <ul>
 *   <li>{@link #accepts(Path)} checks the file name and the SQLite header only.</li>
 *   <li>The connection is opened read-only.</li>
 *   <li>Messages whose {@code attributedBody} can't be read import with empty text;
 *       each is counted and a warning is added.</li>
 * </ul>
 */
public final class IMessageImporter implements Importer {

    /** Milliseconds between 1970-01-01 and 2001-01-01 (the Apple epoch). */
    private static final long APPLE_EPOCH_MS = 978_307_200_000L;

    private static final byte[] SQLITE_HEADER =
            "SQLite format 3\u0000".getBytes(StandardCharsets.US_ASCII);

    @Override
    public String name() {
        return "iMessage database (chat.db)";
    }

    @Override
    public boolean accepts(Path path) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (!(lower.endsWith(".db") || lower.endsWith("chat.db")
                || lower.endsWith(".sqlite") || lower.endsWith(".sqlite3"))) {
            return false;
        }
        // Header sniff only (no SQLite open).
        return hasSqliteHeader(path);
    }

    @Override
    public ImportResult parse(Path source, Consumer<String> progress) throws Exception {
        ImportResult result = new ImportResult();
        Map<String, Conversation> conversations = new LinkedHashMap<>();
        Map<String, List<Message>> grouped = new LinkedHashMap<>();
        boolean[] skipped = { false };

        SQLiteConfig cfg = new SQLiteConfig();
        cfg.setReadOnly(true);
        try (Connection conn = DriverManager.getConnection(
                "jdbc:sqlite:" + source.toAbsolutePath(), cfg.toProperties());
             Statement st = conn.createStatement()) {

            Map<Long, String[]> attachmentsByMessage = loadAttachments(st); // msgId → {name, path}
            Path sourceDir = source.toAbsolutePath().normalize().getParent();
            int[] messageCount = { 0 };
            String sql = """
                    SELECT c.guid AS chat_guid,
                           c.chat_identifier AS chat_ident,
                           c.display_name AS display_name,
                           m.ROWID AS msg_id,
                           m.text AS text,
                           m.attributedBody AS body,
                           m.date AS date,
                           m.is_from_me AS is_from_me,
                           m.cache_has_attachments AS has_att,
                           h.id AS handle_id
                    FROM chat_message_join cmj
                    JOIN chat c ON c.ROWID = cmj.chat_id
                    JOIN message m ON m.ROWID = cmj.message_id
                    LEFT JOIN handle h ON h.ROWID = m.handle_id
                    ORDER BY c.ROWID, m.date, m.ROWID
                    """;
            try (ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    String chatKey = rs.getString("chat_guid");
                    String chatIdent = rs.getString("chat_ident");
                    // Prefer the chat GUID; fall back to the identifier.
                    String key = (chatKey != null && !chatKey.isEmpty()) ? chatKey : chatIdent;
                    if (key == null || key.isEmpty()) continue;

                    conversations.computeIfAbsent(key, k -> {
                        String dn = chatDisplayName(rs, chatIdent);
                        return new Conversation(k, dn, Platform.IMESSAGE);
                    });

                    long when = appleDateToMillis(rs.getLong("date"));
                    boolean fromMe = rs.getInt("is_from_me") == 1;
                    String handle = rs.getString("handle_id");
                    String sender = fromMe ? "Me"
                            : (handle != null && !handle.isEmpty() ? handle : chatIdent);

                    String text = rs.getString("text");
                    if ((text == null || text.isEmpty())) {
                        byte[] body = rs.getBytes("body");
                        if (body != null && body.length > 0) {
                            String extracted = extractMessageText(body);
                            if (extracted == null) {
                                skipped[0] = true; // unreadable — counted
                                result.countSkip(ImportResult.EMPTY_TEXT);
                                text = "";        // import with empty text
                            } else {
                                text = extracted;
                            }
                        } else if (text == null) {
                            text = "";
                        }
                    }

                    String attachmentName = null;
                    String attachmentPath = null;
                    if (rs.getInt("has_att") == 1) {
                        String[] att = attachmentsByMessage.get(rs.getLong("msg_id"));
                        if (att != null) { attachmentName = att[0]; attachmentPath = att[1]; }
                    }
                    Message message = new Message(Platform.IMESSAGE, key, when, sender, text,
                            attachmentName, false);
                    grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
                    // An attachment whose file is on disk under the chat.db directory
                    // is registered as a source for this message.
                    AttachmentSource attachment =
                            attachmentSource(attachmentName, attachmentPath, sourceDir);
                    if (attachment != null) result.addAttachment(message, attachment);
                    messageCount[0]++;
                }
            }
            if (progress != null) {
                progress.accept("iMessage: " + conversations.size() + " conversations, "
                        + messageCount[0] + " messages");
            }
        }

        for (Map.Entry<String, Conversation> e : conversations.entrySet()) {
            result.addConversation(e.getValue(), grouped.getOrDefault(e.getKey(), List.of()));
        }
        if (skipped[0]) {
            result.addWarning("Some messages had an unreadable attributedBody and imported with empty text.");
        }
        return result;
    }

    // ── Helpers ─────────────────────────────────────────────────────────

    private static String chatDisplayName(ResultSet rs, String chatIdent) {
        try {
            String dn = rs.getString("display_name");
            if (dn != null && !dn.isBlank()) return dn;
        } catch (Exception ignored) { }
        return chatIdent != null && !chatIdent.isEmpty() ? chatIdent : "iMessage chat";
    }

    /**
     * Builds the attachment source for a message that has one, or {@code null} if the
     * name is not a plain file name or the file isn't on disk under {@code sourceDir}.
     *
     * <p>{@code path} is the path recorded in the database. Only the trailing
     * {@code Attachments/...} part is used, re-rooted under the {@code chat.db}
     * directory ({@code sourceDir}).
     */
    static AttachmentSource attachmentSource(String name, String path, Path sourceDir) {
        String local = AttachmentSource.sanitizeSegment(name);
        if (local == null || path == null || sourceDir == null) return null;
        String normalised = path.replace('\\', '/');
        int idx = normalised.indexOf("/Attachments/");
        String tail = idx >= 0
                ? normalised.substring(idx + 1)
                : (normalised.startsWith("Attachments/") ? normalised : null);
        if (tail == null) return null;
        try {
            Path file = sourceDir.resolve(tail).normalize();
            // Keep it inside the source directory — never follow a path out of it.
            if (!file.startsWith(sourceDir)) return null;
            if (!Files.isRegularFile(file)) return null;
            return AttachmentSource.forFile(local, file, false);
        } catch (RuntimeException ignored) {
            return null; // an unresolvable path is not an attachment
        }
    }

    /**
     * @return msgId → {fileName, recordedPath} (first attachment per message). The file
     *         name is the basename of {@code transfer_name}, or of {@code filename} when
     *         that is absent.
     */
    private static Map<Long, String[]> loadAttachments(Statement st) {
        Map<Long, String[]> out = new LinkedHashMap<>();
        String sql = """
                SELECT maj.message_id AS msg_id,
                       COALESCE(a.transfer_name, a.filename) AS name,
                       a.filename AS path
                FROM message_attachment_join maj
                JOIN attachment a ON a.ROWID = maj.attachment_id
                """;
        try (ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                long id = rs.getLong("msg_id");
                if (out.containsKey(id)) continue; // keep just the first
                String local = attachmentFileName(rs.getString("name"));
                if (local == null) continue;
                out.put(id, new String[] { local, rs.getString("path") });
            }
        } catch (Exception ignored) {
            // attachments are best-effort; a missing/odd table shouldn't fail the import
        }
        return out;
    }

    /** The final path segment of an iMessage attachment name. */
    private static String attachmentFileName(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        String s = raw.replace('\\', '/');
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        s = s.strip();
        return s.isEmpty() ? null : s;
    }

    /** Converts an Apple {@code message.date} value to epoch millis. */
    static long appleDateToMillis(long value) {
        if (value == 0L) return 0L;
        // Newer macOS stores nanoseconds since 2001; older store seconds.
        long millis = value > 1_000_000_000_000L ? value / 1_000_000L : value * 1000L;
        return APPLE_EPOCH_MS + millis;
    }

    /**
     * Best-effort text extraction from an {@code attributedBody} {@code NSKeyedArchiver}
     * blob: locate {@code NSString} / {@code NSMutableString}, find the following {@code
     * '+'} (0x2B) marker, read the length (handling multi-byte prefixes) and decode that
     * many UTF-8 bytes. Returns {@code null} if it can't be parsed.
     */
    static String extractMessageText(byte[] blob) {
        try {
            if (blob == null || blob.length == 0) return null;
            int nsIdx = indexOfBytes(blob, "NSString".getBytes(StandardCharsets.US_ASCII), 0);
            if (nsIdx < 0) {
                nsIdx = indexOfBytes(blob, "NSMutableString".getBytes(StandardCharsets.US_ASCII), 0);
            }
            if (nsIdx < 0) return null;
            // Find the '+' marker after the class name.
            int plus = -1;
            for (int i = nsIdx; i < blob.length; i++) {
                if (blob[i] == '+') { plus = i; break; }
            }
            if (plus < 0 || plus + 1 >= blob.length) return null;
            int p = plus + 1;
            int len = blob[p] & 0xFF;
            if (len == 0x81) {
                if (p + 2 >= blob.length) return null;
                len = (blob[p + 1] & 0xFF) | ((blob[p + 2] & 0xFF) << 8);
                p += 3;
            } else if (len == 0x82) {
                if (p + 4 >= blob.length) return null;
                len = (blob[p + 1] & 0xFF) | ((blob[p + 2] & 0xFF) << 8)
                        | ((blob[p + 3] & 0xFF) << 16) | ((blob[p + 4] & 0xFF) << 24);
                p += 5;
            } else {
                p += 1;
            }
            if (len <= 0 || p + len > blob.length) return null;
            return new String(blob, p, len, StandardCharsets.UTF_8);
        } catch (Exception | Error e) {
            return null; // unparseable
        }
    }

    private static int indexOfBytes(byte[] haystack, byte[] needle, int from) {
        if (needle.length == 0 || needle.length > haystack.length) return -1;
        outer:
        for (int i = Math.max(0, from); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static boolean hasSqliteHeader(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            byte[] head = new byte[SQLITE_HEADER.length];
            if (in.readNBytes(head, 0, head.length) < SQLITE_HEADER.length) return false;
            for (int i = 0; i < SQLITE_HEADER.length; i++) {
                if (head[i] != SQLITE_HEADER[i]) return false;
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
