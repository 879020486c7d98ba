package com.bralalix.core.importer;

import static com.bralalix.core.importer.FacebookImporter.asList;
import static com.bralalix.core.importer.FacebookImporter.asString;
import static com.bralalix.core.importer.FacebookImporter.baseName;
import static com.bralalix.core.importer.FacebookImporter.readHead;
import static com.bralalix.core.importer.FacebookImporter.resolveAttachment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.model.Platform;

/**
 * Parses a Telegram Desktop machine-readable export ({@code result.json}).
 *
 * <p>Either a single chat or a whole-account export whose chats sit in {@code chats.list}:
 * <pre>{@code
 * {
 *   "name": "Alice", "type": "personal_chat", "id": 123,
 *   "messages": [{"type": "message", "date": "2024-01-02T10:00:00", "date_unixtime": "1704189600",
 *                 "from": "Alice", "text": ["Hi ", {"type": "bold", "text": "there"}],
 *                 "photo": "photos/photo_1.jpg"},
 *                {"type": "service", "actor": "Alice", "action": "create_group", "text": ""}]
 * }
 * }</pre>
 *
 * <p>Service entries become system notices. Photos and files are resolved relative to the JSON
 * file, the way {@link FacebookImporter#resolveAttachment} resolves Meta's.</p>
 */
public final class TelegramImporter implements Importer {

    @Override
    public String name() {
        return "Telegram export (result.json)";
    }

    @Override
    public boolean accepts(Path path) {
        if (!path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".json")) {
            return false;
        }
        String head = readHead(path, 4096);
        // A Meta export is left to the Facebook importer.
        if (head.contains("sender_name") && head.contains("timestamp_ms")) {
            return false;
        }
        return head.contains("\"date_unixtime\"") || head.contains("\"chats\"")
                || head.contains("_chat\"");
    }

    @Override
    public boolean acceptsDirectory(Path folder) {
        return true;
    }

    @Override
    public ImportResult parse(Path source, Consumer<String> progress) throws Exception {
        ImportResult result = new ImportResult();
        Object parsed = FacebookImporter.JsonParser.parse(Files.readString(source, StandardCharsets.UTF_8));
        if (!(parsed instanceof Map<?, ?> root)) {
            result.addWarning("Not a Telegram export: " + source.getFileName());
            result.setSource("notFormat", "Telegram");
            return result;
        }
        Path jsonDir = source.toAbsolutePath().normalize().getParent();
        List<Object> chats = root.get("chats") instanceof Map<?, ?> all
                ? asList(all.get("list")) : List.of(root);
        for (Object chat : chats) {
            if (chat instanceof Map<?, ?> c) {
                parseChat(c, jsonDir, result, progress);
            }
        }
        return result;
    }

    private static void parseChat(Map<?, ?> chat, Path jsonDir, ImportResult result,
                                  Consumer<String> progress) {
        String title = asString(chat.get("name"));
        if (title == null || title.isBlank()) {
            title = "Telegram";
        }
        Object id = chat.get("id");
        Conversation conversation = new Conversation("telegram:" + (id != null ? id : title), title,
                Platform.TELEGRAM);
        List<Message> messages = new ArrayList<>();
        for (Object item : asList(chat.get("messages"))) {
            if (!(item instanceof Map<?, ?> raw)) {
                result.countSkip("notMessage");
                continue;
            }
            boolean service = "service".equals(raw.get("type"));
            String text = joinText(raw.get("text"));
            if (service && text.isEmpty() && raw.get("action") instanceof String action) {
                text = action;
            }
            String uri = asString(raw.get("photo"));
            if (uri == null) {
                uri = asString(raw.get("file"));
            }
            String attachmentName = uri == null ? null : baseName(uri);
            Message message = new Message(Platform.TELEGRAM, conversation.id(), timestampOf(raw),
                    service ? null : asString(raw.get("from")), text, attachmentName, service);
            messages.add(message);
            AttachmentSource attachment = resolveAttachment(uri, jsonDir);
            if (attachment != null) {
                result.addAttachment(message, attachment);
            }
        }
        if (progress != null) {
            progress.accept("Telegram: " + title + " — " + messages.size() + " messages");
        }
        result.addConversation(conversation, messages);
    }

    /** "date_unixtime" in seconds, else "date" as local time; 0 when neither can be read. */
    static long timestampOf(Map<?, ?> raw) {
        try {
            if (raw.get("date_unixtime") instanceof String seconds) {
                return Long.parseLong(seconds.trim()) * 1000L;
            }
            if (raw.get("date") instanceof String date) {
                return LocalDateTime.parse(date).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        } catch (NumberFormatException | DateTimeParseException ignored) {
            // an unreadable date is kept as 0, like the other importers do
        }
        return 0L;
    }

    /** A plain string, or an array of strings and {"type", "text"} pieces, joined. */
    static String joinText(Object text) {
        if (text instanceof String s) {
            return s;
        }
        StringBuilder out = new StringBuilder();
        for (Object piece : asList(text)) {
            if (piece instanceof String s) {
                out.append(s);
            } else if (piece instanceof Map<?, ?> m && m.get("text") instanceof String s) {
                out.append(s);
            }
        }
        return out.toString();
    }
}
