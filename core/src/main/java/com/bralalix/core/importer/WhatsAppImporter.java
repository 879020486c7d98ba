package com.bralalix.core.importer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.model.Platform;
import net.lingala.zip4j.ZipFile;

/**
 * Parses WhatsApp chat exports.
 *
 * Two single-file layouts are recognised, both matched by the header regexes below:
 * <ul>
 *     <li>iOS: {@code [24.03.24, 18:30:15] Name: text}</li>
 *     <li>Android: {@code 1/14/24, 6:30 PM - Name: text}</li>
 * </ul>
 *
 * Also reads a ZIP export with one or more {@code _chat.txt} entries inside; attachments
 * are resolved against the other entries of the zip. For a single-file {@code .txt}
 * import, attachments are resolved against the files next to it on disk.
 */
public final class WhatsAppImporter implements Importer {

    /** iOS: {@code [24.03.24, 18:30:15] Name: text}. */
    private static final Pattern bracketLinePattern = Pattern.compile(
            "^\\u200e?\\[(?<date>[^,\\]]+),\\s*(?<time>[^\\]]+)]\\s*(?<rest>.*)$");

    /**
     * Android: {@code 1/14/24, 6:30 PM - Name: text}; PL:
     * {@code 22.03.2024, 22:15 - Name: tekst}. The time is left loose;
     * {@link #parseTimestamp} decides what it understands.
     */
    private static final Pattern dashLinePattern = Pattern.compile(
            "^(?<date>\\d{1,4}[./-]\\d{1,2}[./-]\\d{1,4}),"
                    + "\\s*(?<time>\\d{1,2}:\\d{2}(?::\\d{2})?[\\s\\u202f\\u00a0]*(?:[APap]\\.?\\s?[Mm]\\.?)?)"
                    + "\\s*-\\s*(?<rest>.*)$");

    /**
     * Day and month order is ambiguous here. Groups 1 and 2 are assigned by isDayFirst and
     * parseTimestamp. Only two- or four-digit years match.
     */
    private static final Pattern shortDatePattern = Pattern.compile("^(\\d{1,2})[./-](\\d{1,2})[./-](\\d{2}|\\d{4})$");

    /**
     * Year-first dates have no order ambiguity, so they bypass the day-first decision.
     */
    private static final Pattern isoDatePattern = Pattern.compile("^(\\d{4})[./-](\\d{1,2})[./-](\\d{1,2})$");

    /** Time with {@code :} or {@code .} separators, optional seconds and optional AM/PM. */
    private static final Pattern timePattern = Pattern.compile(
            "^(\\d{1,2})[:.](\\d{2})(?:[:.](\\d{2}))?\\s*(?:([AaPp])\\.?\\s*([Mm])\\.?)?$");

    /**
     * These are placeholders that name no file. This set must stay in step with the kinds returned
     * by attachmentName, or a bare keyword would be looked up as a file name.
     */
    private static final Set<String> mediaKeywords = Set.of(
            "media", "image", "video", "audio", "sticker", "gif", "document", "contact card", "photo");

    /** Resolves an attachment file name against the siblings of the chat file being read. */
    @FunctionalInterface
    interface AttachmentLookup {
        AttachmentSource find(String fileName);
    }

    /** Split body for one message line: who said what. Attachment names are pulled out here. */
    private record ParsedBody(String sender, String text, String attachment) {
    }

    @Override
    public String name() {
        return "WhatsApp export";
    }

    /**
     * A zip is accepted when it is not encrypted and holds a {@code _chat.txt} entry; a
     * {@code .txt} when its name or its first non-blank line looks like a WhatsApp export.
     */
    @Override
    public boolean accepts(Path path) {
        String lower = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".zip")) {
            return isZipChatExport(path);
        }
        if (!lower.endsWith(".txt")) {
            return false;
        }
        // An export's default name is accepted without reading its content.
        if (lower.startsWith("whatsapp chat")) {
            return true;
        }
        // A renamed export: check the first non-blank line.
        try {
            // An unreadable file or malformed UTF-8 throws here and ends in false below. Only the
            // first non-blank line decides.
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String trimmed = line.strip();
                if (trimmed.isEmpty()) {
                    continue;
                }
                return bracketLinePattern.matcher(trimmed).matches()
                        || dashLinePattern.matcher(trimmed).matches();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean acceptsDirectory(Path dir) {
        return dir.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".txt");
    }

    @Override
    public ImportResult parse(Path input, Consumer<String> progress) throws Exception {
        String fileName = input.getFileName().toString();
        ImportResult result = new ImportResult();

        if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            String baseTitle = chatTitleFrom(fileName);
            Set<String> usedSlugs = new HashSet<>();
            // Entries are listed in a separate pass first. The stream below sees entries in order,
            // and an attachment can come after its chat entry.
            List<String> entries = listZipEntries(input);
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(input))) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    // Backslash separators are normalised so that folder matching and junk
                    // filtering always see '/'.
                    String entryName = entry.getName().replace('\\', '/');
                    if (entry.isDirectory() || !entryName.toLowerCase(Locale.ROOT).endsWith("_chat.txt")
                            || isMacOsJunk(entryName)) {
                        continue;
                    }
                    // The first chat keeps the zip's title, and later ones are named after their
                    // folder or file. Uniqueness is tracked by slug because the conversation id is
                    // built from it.
                    String chatTitle = usedSlugs.isEmpty() ? baseTitle : uniqueName(baseTitle, entryName, usedSlugs);
                    usedSlugs.add(toSlug(chatTitle));
                    // readUtf8 reads only the current entry, because ZipInputStream reports end of
                    // stream at the end of each entry.
                    parseText(readUtf8(in), chatTitle, result, progress, attachmentResolver(input, entryName, entries));
                }
            }
            // No _chat.txt in the zip: warn instead of returning an empty result silently.
            if (usedSlugs.isEmpty()) {
                result.addWarning("No _chat.txt found in " + fileName);
                result.setSource("noChatFile", null);
            }
        } else {
            String text = Files.readString(input, StandardCharsets.UTF_8);
            // The path is made absolute and normalised so that a bare relative file name still has
            // a parent folder to resolve attachments against.
            Path folder = input.toAbsolutePath().normalize().getParent();
            parseText(text, chatTitleFrom(fileName), result, progress,
                    name -> {
                        Path file = AttachmentSource.resolveChild(folder, name);
                        // A name that does not resolve beside the chat file leaves the message
                        // without an attachment.
                        return file == null ? null
                                : AttachmentSource.forFile(AttachmentSource.sanitizeSegment(name), file, false);
                    });
        }

        return result;
    }

    /** Parses chat text without resolving any attachments. */
    void parseText(String content, String title, ImportResult result, Consumer<String> progress) {
        parseText(content, title, result, progress, name -> null);
    }

    /**
     * Parses one exported chat. A line with a timestamp header starts a new message;
     * other lines continue the previous message.
     */
    void parseText(String content, String title, ImportResult result, Consumer<String> progress,
                   AttachmentLookup attachments) {
        // The id comes from the slug, so two titles with the same slug get the same id.
        Conversation conversation = new Conversation("whatsapp:" + toSlug(title), title, Platform.WHATSAPP);
        List<Message> messages = new ArrayList<>();
        String cid = conversation.id();

        // CRLF is replaced before a lone CR, so a Windows line break does not turn into an extra
        // empty line.
        String[] lines = content.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        // WhatsApp exports use the locale's numeric date order — DD.MM.YYYY in Poland,
        // M/D/YY in the US. Direction is decided once for the whole file.
        boolean dayFirstDates = isDayFirst(lines);

        // A timestamp of 0 marks an unreadable date or time, and the message is still kept.
        long timestamp = 0;
        String sender = null;
        boolean system = false;
        String attachment = null;
        StringBuilder body = null;

        for (String line : lines) {
            Matcher lineMatch = matchLine(line);
            if (lineMatch != null) {
                // A header closes the previous message, so all of that message's continuation
                // lines are in place before it is added.
                if (body != null) {
                    addMessage(messages, new Message(Platform.WHATSAPP, cid, timestamp, sender, body.toString(), attachment, system),
                            result, attachments);
                }
                String datePart = stripDirectionMarks(lineMatch.group("date")).strip();
                String timePart = normalizeSpaces(stripDirectionMarks(lineMatch.group("time")));
                String rest = stripDirectionMarks(lineMatch.group("rest"));
                timestamp = parseTimestamp(datePart, timePart, dayFirstDates);
                ParsedBody parsed = parseBody(rest);
                sender = parsed.sender;
                // A line without a "Name: " prefix is treated as a system notice.
                system = parsed.sender == null;
                attachment = parsed.attachment;
                body = new StringBuilder(parsed.text);
            } else if (body != null) {
                body.append('\n').append(stripDirectionMarks(line));
            } else if (!stripDirectionMarks(line).isBlank()) {
                // Text before the first header belongs to no message and is only counted.
                result.countSkip("strayLine");
            }
        }
        if (body != null) {
            addMessage(messages, new Message(Platform.WHATSAPP, cid, timestamp, sender, body.toString(), attachment, system),
                    result, attachments);
        }
        // Text was present but nothing parsed into a message: an unknown export layout.
        if (messages.isEmpty() && result.getSkipCounts().containsKey("strayLine")) {
            result.setSource("noLines", null);
        }

        if (progress != null) {
            progress.accept("WhatsApp: " + title + " — " + messages.size() + " messages");
        }
        result.addConversation(conversation, messages);
    }

    /**
     * Adds one parsed message and attaches the file its placeholder names, when the lookup
     * finds one. Bare media keywords name no file and are not looked up.
     */
    private static void addMessage(List<Message> messages, Message message, ImportResult result,
                                   AttachmentLookup attachments) {
        // The message is kept whether or not its attachment resolves.
        messages.add(message);
        String name = message.attachment();
        if (name == null || attachments == null
                || mediaKeywords.contains(name.toLowerCase(Locale.ROOT))
                || AttachmentSource.sanitizeSegment(name) == null) {
            return;
        }
        AttachmentSource source = attachments.find(name);
        if (source != null) {
            result.addAttachment(message, source);
        }
    }

    private static Matcher matchLine(String line) {
        Matcher bracket = bracketLinePattern.matcher(line);
        if (bracket.matches()) {
            return bracket;
        }
        Matcher dash = dashLinePattern.matcher(line);
        return dash.matches() ? dash : null;
    }

    /** Decides once per export whether its numeric dates put the day first. */
    static boolean isDayFirst(String[] lines) {
        // Each flag records whether that date component exceeded 12 on any header line of the
        // file.
        boolean firstComponentTwentyFiveHour = false;
        boolean secondComponentTwentyFiveHour = false;
        boolean sawMeridiem = false;
        boolean sawDottedDate = false;
        for (String line : lines) {
            Matcher match = matchLine(line);
            if (match == null) {
                continue;
            }
            String date = stripDirectionMarks(match.group("date")).strip();
            Matcher numeric = shortDatePattern.matcher(date);
            if (numeric.matches()) {
                int first = Integer.parseInt(numeric.group(1));
                int second = Integer.parseInt(numeric.group(2));
                firstComponentTwentyFiveHour |= first > 12;
                secondComponentTwentyFiveHour |= second > 12;
                sawDottedDate |= date.indexOf('.') >= 0;
            }
            String time = normalizeSpaces(stripDirectionMarks(match.group("time")));
            // Only uppercase AM or PM without dots counts here. normalizeSpaces has already turned
            // U+202F and U+00A0 into plain spaces.
            sawMeridiem |= time.endsWith("AM") || time.endsWith("PM");
        }
        // A component above 12 can only be a day. Otherwise a dotted date or a missing
        // AM/PM suggests day-first order.
        if (firstComponentTwentyFiveHour != secondComponentTwentyFiveHour) {
            // Exactly one position ever held a value over 12, so that position is the day: 1/14/24
            // gives false, and 24.03.24 gives true.
            return firstComponentTwentyFiveHour;
        }
        // Neither position or both exceeded 12. 03.04.24 is day-first by its dots, 03/04/2024,
        // 18:30 by its missing AM/PM, and 3/4/24, 6:30 PM is month-first.
        return sawDottedDate || !sawMeridiem;
    }

    /** Splits a message line into sender and text, pulling out an attachment name. */
    private static ParsedBody parseBody(String rest) {
        // This splits at the first ": ", so a colon-space later in the text stays in the text.
        int split = rest.indexOf(": ");
        if (split < 0) {
            return new ParsedBody(null, rest, null);
        }
        String senderName = rest.substring(0, split).strip();
        String text = rest.substring(split + 2);
        String attachment = attachmentName(text);
        if (attachment != null) {
            // A placeholder line carries no text of its own.
            return new ParsedBody(senderName, "", attachment);
        }
        return new ParsedBody(senderName, text, null);
    }

    /**
     * The file name referenced by an attachment placeholder, or null when the text is plain.
     * Accepts {@code <attached: ...>}, {@code ... (file attached)}, {@code <Media omitted>}
     * and the {@code <kind> omitted} keyword placeholders.
     */
    static String attachmentName(String text) {
        String stripped = stripDirectionMarks(text).strip();
        String t = stripped.toLowerCase(Locale.ROOT);
        // <attached: IMG-1.jpg> gives IMG-1.jpg.
        Matcher attached = Pattern
                .compile("^<attached:\\s*(.+?)>$").matcher(stripped);
        if (attached.matches()) {
            return attached.group(1).strip();
        }
        // IMG-1.jpg (file attached) gives IMG-1.jpg.
        Matcher downloaded = Pattern
                .compile("^(.+?)\\s*\\(file attached\\)$").matcher(stripped);
        if (downloaded.matches()) {
            return downloaded.group(1).strip();
        }
        // Keyword results name no file, and addMessage skips them through mediaKeywords.
        if (t.equals("<media omitted>")) {
            return "media";
        }
        for (String kind : new String[] {"image", "video", "audio", "sticker", "gif", "document", "contact card",
                "photo"}) {
            if (t.equals(kind + " omitted")) {
                return kind;
            }
        }
        return null;
    }

    /** Epoch millis (UTC) for an export date and time, or 0 when either cannot be read. */
    static long parseTimestamp(String datePart, String timePart, boolean dayFirstDates) {
        // Export dates can carry invisible direction marks; without stripping
        // them both the short-date and the ISO pattern fail to match.
        datePart = stripDirectionMarks(datePart).strip();
        timePart = normalizeSpaces(stripDirectionMarks(timePart));

        Matcher time = timePattern.matcher(timePart);
        if (!time.matches()) {
            return 0;
        }

        int hour = Integer.parseInt(time.group(1));
        int minute = Integer.parseInt(time.group(2));
        int second = time.group(3) == null ? 0 : Integer.parseInt(time.group(3));
        if (time.group(4) != null) {
            // With AM/PM the hour must be 1 to 12. 0 or 13 PM yields 0.
            if (hour < 1 || hour > 12) {
                return 0;
            }
            boolean afternoon = Character.toLowerCase(time.group(4).charAt(0)) == 'p';
            // 12 AM becomes 0, 12 PM stays 12, and 6 PM becomes 18.
            hour = (hour % 12) + (afternoon ? 12 : 0);
        }

        Matcher iso = isoDatePattern.matcher(datePart);
        Matcher t = shortDatePattern.matcher(datePart);
        int year, month, day;
        if (iso.matches()) {
            year = Integer.parseInt(iso.group(1));
            month = Integer.parseInt(iso.group(2));
            day = Integer.parseInt(iso.group(3));
        } else if (t.matches()) {
            int first = Integer.parseInt(t.group(1));
            int secondNumber = Integer.parseInt(t.group(2));
            String yearText = t.group(3);
            // A two-digit year is read as 20YY, so 24 becomes 2024. A four-digit year is used as
            // is.
            year = Integer.parseInt(yearText) + (yearText.length() == 2 ? 2000 : 0);
            // The file-wide order is overridden only when this date allows just one reading. With
            // day-first, 3/14/24 is still month 3, day 14; without it, 22/3/24 is still day 22,
            // month 3.
            boolean mdy = dayFirstDates
                    ? (secondNumber > 12 && first <= 12)
                    : !(first > 12 && secondNumber <= 12);
            if (mdy) {
                month = first;
                day = secondNumber;
            } else {
                day = first;
                month = secondNumber;
            }
        } else {
            return 0;
        }

        // LocalDateTime.of rejects out-of-range fields such as 31.02 or 25:00, and those give 0.
        // The wall-clock time is stored as UTC with no zone applied.
        try {
            return LocalDateTime.of(year, month, day, hour, minute, second)
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (DateTimeException e) {
            return 0;
        }
    }

    static long parseTimestamp(String datePart, String timePart) {
        // Without file context, dates default to day-first.
        return parseTimestamp(datePart, timePart, true);
    }

    private static String normalizeSpaces(String s) {
        return s.replace('\u202f', ' ').replace('\u00a0', ' ').strip().replaceAll("\\s+", " ");
    }

    /**
     * This removes U+200E and U+200F. A null input gives an empty string.
     */
    static String stripDirectionMarks(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\u200e", "").replace("\u200f", "");
    }

    /** {@code WhatsApp Chat with Alice.txt} → {@code Alice}; falls back to {@code WhatsApp chat}. */
    private static String chatTitleFrom(String fileName) {
        String base = fileName;
        int dot = base.lastIndexOf('.');
        // The dot > 0 check keeps a name that only starts with a dot whole.
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        // WhatsApp Chat - Team.zip gives Team, and Bob_chat.txt gives Bob.
        String cleaned = base.replaceFirst("(?i)^WhatsApp Chat( with| -)?\\s*", "")
                .replaceFirst("(?i)_chat$", "")
                .strip();
        return cleaned.isEmpty() ? "WhatsApp chat" : cleaned;
    }

    /** macOS metadata entries ({@code __MACOSX/} folders and {@code ._} files). */
    private static boolean isMacOsJunk(String entryName) {
        String base = entryName.substring(entryName.lastIndexOf('/') + 1);
        return entryName.startsWith("__MACOSX/")
                || entryName.contains("/__MACOSX/")
                || base.startsWith("._");
    }

    /**
     * A title for a further chat in the same zip: the base name plus the entry's folder
     * (or file name), numbered until its slug is unused.
     */
    private static String uniqueName(String baseName, String entryName, Set<String> usedSlugs) {
        String folder;
        int slash = entryName.lastIndexOf('/');
        if (slash > 0) {
            String parent = entryName.substring(0, slash);
            folder = parent.substring(parent.lastIndexOf('/') + 1);
        } else {
            // A root-level _chat.txt has no folder, so it falls back to the base name and relies
            // on numbering.
            folder = entryName.toLowerCase(Locale.ROOT).equals("_chat.txt") ? "" : chatTitleFrom(entryName);
        }
        String candidate = folder.isBlank() ? baseName : baseName + " – " + folder.strip();
        String unique = candidate;
        int n = 2;
        while (usedSlugs.contains(toSlug(unique))) {
            // Alice – Group is tried first, then Alice – Group (2), (3) and so on while the slug
            // is taken.
            unique = candidate + " (" + n++ + ")";
        }
        return unique;
    }

    private static String toSlug(String s) {
        // Alice – Group (2) becomes alice-group-2 and Иван becomes иван. Letters, marks and digits
        // of any script are kept; a title with none of them gives an empty slug.
        return s.toLowerCase(Locale.ROOT)
                .replaceAll("[^\\p{L}\\p{M}\\p{N}]+", "-")
                .replaceAll("(^-|-$)", "");
    }

    private static boolean isZipChatExport(Path path) {
        try (ZipFile zip = new ZipFile(path.toFile())) {
            // Encrypted archives are refused outright.
            if (zip.isEncrypted()) {
                return false;
            }
        } catch (Exception ignored) {
            // If zip4j cannot open it, the streaming reader below decides.
        }
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().toLowerCase(Locale.ROOT).endsWith("_chat.txt")) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static List<String> listZipEntries(Path path) {
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(path))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.add(entry.getName());
                }
            }
        } catch (Exception ignored) {
            // Nothing to resolve against; parsing still reads the chat text.
        }
        return entries;
    }

    /**
     * Resolves an attachment against the chat's own folder inside the zip: the exact
     * path wins, a bare file name resolves only when unique; otherwise nothing is resolved.
     */
    private static AttachmentLookup attachmentResolver(Path zip, String chatEntry, List<String> entries) {
        // This is the prefix up to and including the last '/'. Group/_chat.txt gives Group/, and a
        // root entry gives an empty prefix.
        String folder = chatEntry.replace('\\', '/').substring(0, chatEntry.replace('\\', '/').lastIndexOf('/') + 1);
        return name -> {
            String clean = AttachmentSource.sanitizeSegment(name);
            if (clean == null) {
                return null;
            }
            String exact = folder + clean;
            String unique = null;
            int matches = 0;
            for (String entry : entries) {
                String norm = entry.replace('\\', '/');
                if (isMacOsJunk(norm)) {
                    continue;
                }
                // The exact path returns at once, ahead of any name-only matches.
                if (norm.equals(exact)) {
                    // The raw entry name is passed so that the archive lookup uses it unchanged.
                    return AttachmentSource.forArchiveEntry(clean, zip, entry);
                }
                if (norm.substring(norm.lastIndexOf('/') + 1).equals(clean)) {
                    unique = entry;
                    matches++;
                }
            }
            // A file name found in more than one folder is ambiguous and resolves to nothing.
            return matches == 1 ? AttachmentSource.forArchiveEntry(clean, zip, unique) : null;
        };
    }

    /** UTF-8 regardless of the JVM's default charset. */
    private static String readUtf8(InputStream in) throws Exception {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
