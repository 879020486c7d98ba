/*
 * Reads one Meta JSON message export into a single conversation plus its messages, using a small
 * built-in parser that turns the file into nested maps and lists. accepts() first checks the
 * extension and looks for two field names in the first 4096 bytes. parse() reads the whole file,
 * derives the platform and the thread key, then builds one Message per map entry in "messages",
 * repairing text with fixMojibake. Loose helpers (asString, asList, asLong) turn values of the
 * wrong type into null, an empty list or 0, so missing fields never throw.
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
 * Reads Facebook / Instagram message exports in the JSON form (message_1.json and the like).
 * The two formats are identical and are told apart by whether the file's path mentions
 * "instagram"; the thread is keyed by its thread_path, else its title.
 *
 * <p>Meta exports are mojibake — UTF-8 bytes written out as Latin-1 code units — so names, text
 * and file names arrive as e.g. {@code cafÃ©}. Every string is recovered by re-encoding its code
 * units ({@link #fixMojibake}). Timestamps are unix milliseconds. Files are newest-first;
 * reversed to chronological.
 */
public final class MetaJsonImporter implements SourceImporter {

    @Override
    public String getName() {
        return "Facebook / Instagram messages";
    }

    @Override
    public boolean accepts(Path file) {
        // Only the extension is checked first, so non-JSON files are rejected without opening
        // them.
        if (!file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return false;
        }
        // A missing or unreadable file yields "" here, which makes accepts return false instead of
        // throwing.
        String head = readHead(file, 4096);
        return head.contains("sender_name") && head.contains("timestamp_ms");
    }

    @Override
    public ImportResult parse(Path file, Consumer<String> progress) throws Exception {
        ImportResult result = new ImportResult();
        Object parsed = JsonParser.parse(Files.readString(file, StandardCharsets.UTF_8));
        // A top-level array or scalar is not an error: the result carries only a warning and no
        // conversation.
        if (!(parsed instanceof Map<?, ?> root)) {
            result.addWarning("Not a Meta message file: " + file.getFileName());
            return result;
        }
        @SuppressWarnings("unchecked") Map<String, Object> rootMap = (Map<String, Object>) root;

        // Instagram exports mention "instagram" in their file path; anything else is Messenger.
        String pathLower = file.toAbsolutePath().toString().toLowerCase(Locale.ROOT);
        Platform platform = pathLower.contains("instagram") ? Platform.INSTAGRAM : Platform.MESSENGER;

        // Name falls back from title to thread_path to "Messages"; thread_path itself is kept
        // unrepaired because it serves as the key.
        String name = fixMojibake(asString(rootMap.get("title")));
        String threadPath = asString(rootMap.get("thread_path"));
        if (isBlank(name)) {
            name = threadPath;
        }
        if (isBlank(name)) {
            name = "Messages";
        }
        // Key on the stable thread_path when present; fall back to the display name.
        String chatName = isBlank(threadPath) ? name : threadPath;
        Conversation conversation = new Conversation(chatName, name, platform);

        List<Object> entries = asList(rootMap.get("messages"));
        List<Message> messages = new ArrayList<>(entries.size());
        // Entries that are not JSON objects are skipped silently, so the message count can be
        // lower than the array length.
        for (Object e : entries) {
            if (!(e instanceof Map<?, ?> em)) {
                continue;
            }
            @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) em;
            String sender = fixMojibake(asString(m.get("sender_name")));
            // A missing or non-numeric timestamp becomes 0.
            long ts = asLong(m.get("timestamp_ms"));
            String content = fixMojibake(asString(m.get("content")));
            if (content == null) {
                content = ""; // photo/reaction-only messages carry no text
            }
            String attName = findAttachmentName(m);
            messages.add(new Message(platform, chatName, ts, sender, content, attName, false));
        }
        // Reversal relies on the file's order alone; the timestamps are not used for sorting.
        Collections.reverse(messages); // newest-first -> chronological

        // A null progress consumer is allowed and simply gets no report.
        if (progress != null) {
            progress.accept(platform.getLabel() + ": " + name + " — " + messages.size() + " messages");
        }
        result.addConversation(conversation, messages);
        return result;
    }

    /** First media/file in the message object, reduced to its base name, or null if text-only. */
    static String findAttachmentName(Map<String, Object> m) {
        // Bucket order sets precedence: a message with both a photo and a file reports the photo.
        String[] buckets = {"photos", "videos", "gifs", "files", "audio_files"};
        for (String bucket : buckets) {
            for (Object o : asList(m.get(bucket))) {
                if (o instanceof Map<?, ?> om) {
                    String uri = asString(om.get("uri"));
                    // Items without a usable uri are skipped, so a later item or bucket can still
                    // supply the name.
                    if (!isBlank(uri)) {
                        return fileNameOf(uri);
                    }
                }
            }
        }
        return null;
    }

    /** Strips any path from a uri, keeping the file name (messages_shared_module/…/photos/abc.jpg -> abc.jpg). */
    static String fileNameOf(String uri) {
        // Both separators are checked and the later one wins; for "a/b\\c.jpg" the cut is after
        // the backslash, giving "c.jpg", and with neither present the uri is returned whole.
        int slash = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
        return slash >= 0 ? uri.substring(slash + 1) : uri;
    }

    /** Recovers the intended UTF-8 text from a Meta mojibake string (UTF-8 bytes read as Latin-1). */
    static String fixMojibake(String s) {
        if (s == null) {
            return null;
        }
        // Worked example: "Ã©" is chars 0xC3 0xA9, which encode as those two Latin-1 bytes and
        // decode as UTF-8 to "é". Any char above 0xFF cannot be encoded in Latin-1 and becomes '?'
        // first.
        return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static String asString(Object o) {
        return o instanceof String s ? s : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> asList(Object o) {
        return o instanceof List<?> l ? (List<Object>) l : List.of();
    }

    /**
     * Accepts any Number, so a Double timestamp is truncated toward zero; anything else maps to 0.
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

    private static String readHead(Path file, int max) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[max];
            int n = 0;
            int r;
            // read may return fewer bytes than asked, so it loops until max bytes are read or the
            // stream ends.
            while (n < max && (r = in.read(buf, n, max - n)) != -1) {
                n += r;
            }
            // Latin-1 maps each byte to exactly one char, so ASCII field names are found whatever
            // the file's real encoding.
            return new String(buf, 0, n, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return "";
        }
    }

    /** Minimal JSON parser (zero-dependency); yields Map/List/String/Long/Double/Boolean/null. */
    static final class JsonParser {
        private final String s;
        /**
         * Shared cursor: every parse method reads from i and leaves it just past what it consumed.
         */
        private int i;

        private JsonParser(String s) {
            this.s = s;
        }

        static Object parse(String json) {
            JsonParser p = new JsonParser(json);
            p.skipWs();
            Object value = p.parseValue();
            p.skipWs();
            return value;
        }

        private Object parseValue() {
            char c = peek();
            // Dispatch is on the first char only; anything unrecognised is handed to parseNumber,
            // which then fails on non-numeric text.
            return switch (c) {
                case '{' -> parseObject();
                case '[' -> parseArray();
                case '"' -> parseString();
                case 't' -> { expectLiteral("true"); yield Boolean.TRUE; }
                case 'f' -> { expectLiteral("false"); yield Boolean.FALSE; }
                case 'n' -> { expectLiteral("null"); yield null; }
                default -> parseNumber();
            };
        }

        private Map<String, Object> parseObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            // Callers reach here only after peek saw '{', so the brace is skipped without
            // checking.
            i++; // {
            skipWs();
            if (peek() == '}') {
                i++;
                return map;
            }
            while (true) {
                skipWs();
                String key = parseString();
                skipWs();
                if (s.charAt(i++) != ':') {
                    throw error("expected ':'");
                }
                skipWs();
                // A repeated key overwrites the earlier value but keeps its original insertion
                // position in the LinkedHashMap.
                map.put(key, parseValue());
                skipWs();
                char c = s.charAt(i++);
                if (c == '}') {
                    return map;
                }
                if (c != ',') {
                    throw error("expected ',' or '}'");
                }
            }
        }

        private List<Object> parseArray() {
            List<Object> list = new ArrayList<>();
            i++; // [
            skipWs();
            if (peek() == ']') {
                i++;
                return list;
            }
            while (true) {
                skipWs();
                list.add(parseValue());
                skipWs();
                char c = s.charAt(i++);
                if (c == ']') {
                    return list;
                }
                if (c != ',') {
                    throw error("expected ',' or ']'");
                }
            }
        }

        private String parseString() {
            if (s.charAt(i) != '"') {
                throw error("expected string");
            }
            i++;
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return out.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case '"' -> out.append('"');
                        case '\\' -> out.append('\\');
                        case '/' -> out.append('/');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'u' -> {
                            // Each escape yields one UTF-16 char, so a surrogate pair written as
                            // two escapes rebuilds the full code point.
                            int code = Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                            out.append((char) code);
                        }
                        default -> throw error("bad escape \\" + e);
                    }
                } else {
                    out.append(c);
                }
            }
        }

        private Object parseNumber() {
            int start = i;
            boolean frac = false;
            while (i < s.length()) {
                char c = s.charAt(i);
                // Signs are accepted anywhere in the run, and '.', 'e' or 'E' mark the value as
                // non-integer.
                if ((c >= '0' && c <= '9') || c == '-' || c == '+') {
                    i++;
                } else if (c == '.' || c == 'e' || c == 'E') {
                    frac = true;
                    i++;
                } else {
                    break;
                }
            }
            String num = s.substring(start, i);
            if (!frac) {
                try {
                    // Example: "9223372036854775808" overflows long, so it is returned as the
                    // Double 9.223372036854776E18.
                    return Long.parseLong(num);
                } catch (NumberFormatException ignored) {
                    // fall through to double for out-of-range integers
                }
            }
            // An empty run, such as an unexpected character at a value position, throws
            // NumberFormatException here.
            return Double.parseDouble(num);
        }

        private void expectLiteral(String lit) {
            if (!s.regionMatches(i, lit, 0, lit.length())) {
                throw error("expected '" + lit + "'");
            }
            i += lit.length();
        }

        private char peek() {
            return s.charAt(i);
        }

        private void skipWs() {
            while (i < s.length()) {
                char c = s.charAt(i);
                // Only these four JSON whitespace characters are skipped.
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
                    i++;
                } else {
                    break;
                }
            }
        }

        /**
         * Returns rather than throws so call sites can write "throw error(...)" and keep the
         * compiler's flow analysis.
         */
        private RuntimeException error(String msg) {
            return new IllegalArgumentException("JSON parse error at " + i + ": " + msg);
        }
    }
}
