/*
 * Reads a message JSON export and turns it into one conversation plus its messages and any
 * attachment files found on disk. `accepts` sniffs the file name and its first 4 KB. `parse` reads
 * the whole file into memory and builds a tree of maps, lists, strings, numbers and booleans with
 * the nested `JsonParser`. It then walks the `messages` array, re-decoding text fields with
 * `repairUtf8` and resolving each message's first attachment URI against the JSON file's directory
 * and its ancestors. `JsonParser` keeps a single cursor that every parse method advances past
 * whatever it consumed.
 */
package com.bralalix.core.importer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.model.Platform;

/**
 * Parses a Facebook / Instagram message JSON export.
 *
 * <p>The schema is small:
 * <pre>{@code
 * {
 *   "participants": [{"name": "..."}],
 *   "messages": [{"sender_name": "...", "timestamp_ms": 1700000000000,
 *                 "content": "...", "photos": [{"uri": "..."}], ...}],
 *   "title": "Alice",
 *   "thread_path": "inbox/alice_xyz"
 * }
 * }</pre>
 *
 * <p>Meta's exports encode non-ASCII text as UTF-8 bytes interpreted as Latin-1, so titles, sender names
 * and contents are re-decoded with {@link #repairUtf8(String)} before building each {@link Message}.</p>
 *
 * <p>JSON is parsed with a small internal {@link JsonParser}.</p>
 */
public final class FacebookImporter implements Importer {

    @Override
    public String name() {
        return "Facebook / Instagram messages";
    }

    @Override
    public boolean accepts(Path path) {
        // The case-insensitive extension test comes first, so files that are not JSON are never
        // opened.
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return false;
        }
        // Cheap header sniff: read the first few KB and look for the telltale fields.
        String head = readHead(path, 4096);
        // Both keys must appear within the first 4096 bytes; an unreadable file gives an empty
        // head and so returns false.
        return head.contains("sender_name") && head.contains("timestamp_ms");
    }

    @Override
    public boolean acceptsDirectory(Path folder) {
        // Every folder is accepted without looking inside it.
        return true;
    }

    @Override
    public ImportResult parse(Path source, Consumer<String> progress) throws Exception {
        ImportResult result = new ImportResult();
        // The whole file is held in memory; bytes that are not valid UTF-8 make `Files.readString`
        // throw.
        String content = Files.readString(source, StandardCharsets.UTF_8);
        Object parsed = JsonParser.parse(content);
        // A top-level array or scalar gives a result with only a warning and no conversation.
        if (!(parsed instanceof Map<?, ?> root)) {
            result.addWarning("Not a Meta message file: " + source.getFileName());
            result.setSource("notFormat", "Facebook / Instagram");
            return result;
        }

        Platform platform = detectPlatform(source);
        // The title is repaired for display; the raw thread_path, when present, is the conversation id.
        String prettyTitle = repairUtf8(asString(root.get("title")));
        String rawThreadPath = asString(root.get("thread_path"));
        // Example: a blank title with thread_path "inbox/alice_xyz" makes both the title and the
        // id "inbox/alice_xyz"; if both are missing, both become "Messages".
        String title = isBlankText(prettyTitle) ? rawThreadPath : prettyTitle;
        if (isBlankText(title)) {
            title = "Messages";
        }
        // The id uses the unrepaired thread_path, so it does not depend on the UTF-8 re-decoding
        // applied to the title.
        String threadId = isBlankText(rawThreadPath) ? title : rawThreadPath;
        Conversation conversation = new Conversation(threadId, title, platform);

        // Meta exports store relative attachment URIs ("photos/xyz.jpg"); they are resolved against the
        // source JSON's own directory and its ancestors.
        Path jsonDir = source.toAbsolutePath().normalize().getParent();

        // A missing or non-array "messages" value becomes an empty list, and an empty conversation
        // is still added.
        List<Object> messageList = asList(root.get("messages"));
        List<Message> messages = new ArrayList<>(messageList.size());
        for (Object item : messageList) {
            if (!(item instanceof Map<?, ?> raw)) {
                result.countSkip("notMessage");
                continue;
            }
            // Counts every entry in the five attachment arrays, including entries with no uri, so
            // a message with two photos records one "sticker" skip.
            int attachmentCount = countAttachments(raw);
            // Extra attachments and stickers/shares are counted as skipped, once per message.
            if (attachmentCount > 1 || raw.get("sticker") != null || raw.get("share") != null) {
                result.countSkip("sticker");
            }
            String sender = repairUtf8(asString(raw.get("sender_name")));
            // A missing or non-numeric timestamp becomes 0.
            long timestampMs = asLong(raw.get("timestamp_ms"));
            String text = repairUtf8(asString(raw.get("content")));
            // attachmentName is the filename placeholder; a resolvable URI also attaches the real file.
            String attachmentName = findAttachmentName(raw);
            Message message = new Message(platform, threadId, timestampMs, sender,
                    text == null ? "" : text, attachmentName, false);
            messages.add(message);
            // The attachment is tied to this Message instance, so the later reversal changes only
            // list order, not the pairing.
            AttachmentSource attachment = resolveAttachment(findAttachmentUri(raw), jsonDir);
            if (attachment != null) {
                result.addAttachment(message, attachment);
            }
        }
        // Flip the stored order to chronological.
        Collections.reverse(messages);
        if (progress != null) {
            progress.accept(platform.getLabel() + ": " + title + " — " + messages.size() + " messages");
        }
        result.addConversation(conversation, messages);
        return result;
    }

    // --- helpers ---

    private static Platform detectPlatform(Path source) {
        String lower = source.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
        // The whole absolute path is searched, so a parent folder whose name contains "instagram"
        // in any case also selects Instagram.
        return lower.contains("instagram") ? Platform.INSTAGRAM : Platform.MESSENGER;
    }

    /** First non-empty attachment filename, used as the placeholder text. */
    static String findAttachmentName(Map<?, ?> raw) {
        // Key order decides which attachment wins: a photo beats a video; within one key, the
        // first entry with a non-blank uri is used.
        for (String key : new String[]{"photos", "videos", "gifs", "files", "audio_files"}) {
            for (Object item : asList(raw.get(key))) {
                if (item instanceof Map<?, ?> m) {
                    String uri = asString(m.get("uri"));
                    if (!isBlankText(uri)) {
                        return baseName(uri);
                    }
                }
            }
        }
        return null;
    }

    /** First attachment URI (the relative path Meta gives), used to resolve the real file. */
    static String findAttachmentUri(Map<?, ?> raw) {
        for (String key : new String[]{"photos", "videos", "gifs", "files", "audio_files"}) {
            for (Object item : asList(raw.get(key))) {
                if (item instanceof Map<?, ?> m) {
                    String uri = asString(m.get("uri"));
                    if (!isBlankText(uri)) {
                        return uri;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Resolve a (possibly relative) Meta attachment URI against the source JSON's directory and up to seven
     * of its ancestors. Returns {@code null} when the file can't be found.
     */
    static AttachmentSource resolveAttachment(String uri, Path jsonDir) {
        if (isBlankText(uri) || jsonDir == null) {
            return null;
        }
        if (uri.contains("://")) {
            // Absolute/remote URI — nothing to resolve locally.
            return null;
        }
        // Normalize to forward slashes; strip any leading "/" so resolve() treats it as relative.
        String rel = uri.replace('\\', '/');
        // Example: "\\photos\\a.jpg" becomes "/photos/a.jpg" and then "photos/a.jpg".
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        try {
            Path dir = jsonDir;
            // The loop tries jsonDir and at most seven ancestors, stopping early at the filesystem
            // root; e.g. "messages/inbox/x/photos/a.jpg" under ".../export/messages/inbox/x" is
            // found at depth 3, in ".../export".
            for (int depth = 0; dir != null && depth < 8; depth++, dir = dir.getParent()) {
                Path candidate = dir.resolve(rel).normalize();
                // After normalization, a candidate whose ".." segments climb out of the directory
                // being tried is rejected at that level.
                if (candidate.startsWith(dir) && Files.isRegularFile(candidate)) {
                    // A null from `sanitizeSegment` ends the search with no attachment, and no
                    // further ancestors are tried.
                    String safeName = AttachmentSource.sanitizeSegment(String.valueOf(candidate.getFileName()));
                    return safeName == null ? null : AttachmentSource.forFile(safeName, candidate, false);
                }
            }
        } catch (RuntimeException ignored) {
            // Malformed URI (e.g. a NUL byte) — treat the attachment as not resolvable rather than
            // failing the whole message export.
        }
        return null;
    }

    private static int countAttachments(Map<?, ?> raw) {
        int n = 0;
        for (String key : new String[]{"photos", "videos", "gifs", "files", "audio_files"}) {
            n += asList(raw.get(key)).size();
        }
        return n;
    }

    static String baseName(String uri) {
        // Both separators are handled: "a\\b/c.jpg" gives "c.jpg", and a string with no separator
        // is returned whole.
        int slash = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
        return slash >= 0 ? uri.substring(slash + 1) : uri;
    }

    /**
     * Meta's exports store UTF-8 bytes as Latin-1 characters. Re-decode the same bytes as UTF-8
     * to recover the original Unicode text (emoji, accents, CJK, …).
     */
    static String repairUtf8(String mangled) {
        if (mangled == null) {
            return null;
        }
        // ISO-8859-1 maps each char from 0 to 255 to one byte; for example "Ã©" (0xC3 0xA9)
        // decodes as UTF-8 to "é". Chars above 255 become '?', and invalid UTF-8 sequences become
        // U+FFFD.
        byte[] bytes = mangled.getBytes(StandardCharsets.ISO_8859_1);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static boolean isBlankText(String value) {
        return value == null || value.isBlank();
    }

    static String asString(Object o) {
        return o instanceof String s ? s : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        // A non-list value becomes an immutable empty list, so callers iterate without null
        // checks.
        return o instanceof List<?> list ? (List<Object>) list : List.of();
    }

    /**
     * `parseNumber` gives a Long for integer tokens; a Double is truncated by `longValue`;
     * anything else is 0.
     */
    private static long asLong(Object o) {
        if (o instanceof Long l) {
            return l;
        }
        if (o instanceof Number n) {
            return n.longValue();
        }
        return 0L;
    }

    static String readHead(Path source, int maxBytes) {
        try (InputStream in = Files.newInputStream(source)) {
            byte[] buf = new byte[maxBytes];
            int total = 0;
            int read;
            // `read` may return fewer bytes than asked for, so the loop fills the buffer until
            // maxBytes or end of stream.
            while (total < maxBytes && (read = in.read(buf, total, maxBytes - total)) != -1) {
                total += read;
            }
            // Latin-1 maps every byte to a char, so a multi-byte character cut off at the buffer
            // edge cannot fail decoding.
            return new String(buf, 0, total, StandardCharsets.ISO_8859_1);
        } catch (Exception ignored) {
            // Any open or read failure gives an empty head, which `accepts` treats as a non-match.
            return "";
        }
    }

    /* --- Minimal JSON parser --- */
    static final class JsonParser {
        private final String input;
        /**
         * This is the shared cursor: each parse method starts with pos on its first char and
         * leaves it just past the value.
         */
        private int pos;

        private JsonParser(String input) {
            this.input = input;
        }

        /**
         * Empty or whitespace-only input throws StringIndexOutOfBoundsException from `peek`.
         */
        static Object parse(String text) {
            JsonParser parser = new JsonParser(text);
            parser.skipWhitespace();
            Object value = parser.parseValue();
            parser.skipWhitespace();
            return value;
        }

        private Object parseValue() {
            // Dispatch uses only the first char; anything unmatched goes to `parseNumber`, where a
            // stray char gives an empty token and a NumberFormatException.
            return switch (peek()) {
                case '{' -> parseObject();
                case '[' -> parseArray();
                case '"' -> parseString();
                case 't' -> {
                    expect("true");
                    yield Boolean.TRUE;
                }
                case 'f' -> {
                    expect("false");
                    yield Boolean.FALSE;
                }
                case 'n' -> {
                    expect("null");
                    yield null;
                }
                default -> parseNumber();
            };
        }

        private Map<String, Object> parseObject() {
            // Keys stay in file order, and a repeated key keeps its last value.
            Map<String, Object> map = new LinkedHashMap<>();
            pos++; // '{'
            skipWhitespace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipWhitespace();
                String key = parseString();
                skipWhitespace();
                expectChar(':');
                skipWhitespace();
                Object value = parseValue();
                map.put(key, value);
                skipWhitespace();
                // Reading the separator advances pos; input that ends here throws
                // StringIndexOutOfBoundsException rather than `error`.
                char c = input.charAt(pos++);
                if (c == '}') {
                    break;
                }
                if (c != ',') {
                    throw error("expected ',' or '}'");
                }
            }
            return map;
        }

        private List<Object> parseArray() {
            List<Object> list = new ArrayList<>();
            pos++; // '['
            skipWhitespace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                skipWhitespace();
                list.add(parseValue());
                skipWhitespace();
                char c = input.charAt(pos++);
                if (c == ']') {
                    break;
                }
                if (c != ',') {
                    throw error("expected ',' or ']'");
                }
            }
            return list;
        }

        private String parseString() {
            // Object keys must be quoted strings, and entering here requires a quote.
            if (input.charAt(pos) != '"') {
                throw error("expected string");
            }
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = input.charAt(pos++);
                if (c == '"') {
                    break;
                }
                if (c == '\\') {
                    char escape = input.charAt(pos++);
                    switch (escape) {
                        case '"' -> sb.append('"');
                        case '\\' -> sb.append('\\');
                        case '/' -> sb.append('/');
                        case 'b' -> sb.append('\b');
                        case 'f' -> sb.append('\f');
                        case 'n' -> sb.append('\n');
                        case 'r' -> sb.append('\r');
                        case 't' -> sb.append('\t');
                        case 'u' -> {
                            int code = Integer.parseInt(input.substring(pos, pos + 4), 16);
                            sb.append((char) code);
                            pos += 4;
                        }
                        default -> throw error("bad escape \\" + escape);
                    }
                } else {
                    // Unescaped chars, control chars included, are copied unchanged.
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        private Object parseNumber() {
            int start = pos;
            boolean isFloat = false;
            while (pos < input.length()) {
                char c = input.charAt(pos);
                // Signs are accepted anywhere in the token; `parseLong` and `parseDouble` do the
                // validation.
                if (c == '-' || c == '+' || (c >= '0' && c <= '9')) {
                    pos++;
                } else if (c == '.' || c == 'e' || c == 'E') {
                    isFloat = true;
                    pos++;
                } else {
                    break;
                }
            }
            String token = input.substring(start, pos);
            // "1700000000000" becomes a Long, "1.5e3" becomes the Double 1500.0, and an integer
            // too large for a long falls through to Double.
            if (!isFloat) {
                try {
                    return Long.parseLong(token);
                } catch (NumberFormatException ignored) {
                    // fall through to double
                }
            }
            return Double.parseDouble(token);
        }

        private void expect(String literal) {
            // `regionMatches` returns false when the literal runs past the end, so a truncated
            // "tru" reaches `error`.
            if (!input.regionMatches(pos, literal, 0, literal.length())) {
                throw error("expected '" + literal + "'");
            }
            pos += literal.length();
        }

        private void expectChar(char expected) {
            if (input.charAt(pos++) != expected) {
                throw error("expected '" + expected + "'");
            }
        }

        private char peek() {
            return input.charAt(pos);
        }

        private void skipWhitespace() {
            while (pos < input.length()) {
                char c = input.charAt(pos);
                // Only the four JSON whitespace chars are skipped.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    pos++;
                } else {
                    break;
                }
            }
        }

        private RuntimeException error(String message) {
            // The reported position is the cursor after any char already consumed by the failing
            // step.
            return new IllegalArgumentException("JSON parse error at " + pos + ": " + message);
        }
    }
}
