package com.bralalix.core.importer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import com.bralalix.core.model.Conversation;
import com.bralalix.core.model.Message;
import com.bralalix.core.model.Platform;

/**
 * Parses the "SMS Backup &amp; Restore" XML export, building one {@link Conversation} per SMS thread and
 * one {@link Message} per text or MMS row.
 *
 * <p>Format ({@code <smses count="N">}):
 * <pre>{@code
 * <sms protocol="0" address="+15551112222" date="1690000000000" type="1"
 *      body="Hey" read="1" contact_name="Alex" />
 * <mms date="1690000000000" msg_box="1" address="+15551112222" contact_name="Alex">
 *   <parts>
 *     <part seq="0" ct="text/plain" text="hi there" />
 *     <part seq="1" ct="image/jpeg" name="img.jpg" data="BASE64==" />
 *   </parts>
 *   <addrs>
 *     <addr address="sender-phone" type="137" />
 *     <addr address="recipient-phone" type="151" />
 *   </addrs>
 * </mms>
 * }</pre>
 *
 * <p>Conversations are keyed on {@code contact_name} when set, else the {@code address} number;
 * the sender is the contact's name for incoming messages and {@code "Me"} for outgoing ones.
 * Messages are kept in the file's order. MMS text parts become the message body; the first media
 * part's base64 data is written to a temp file and attached.</p>
 */
public final class SmsXmlImporter implements Importer {

    @Override
    public String name() {
        return "SMS Backup & Restore (XML)";
    }

    @Override
    public boolean accepts(Path source) {
        if (!source.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xml")) {
            return false;
        }
        // Sniff the start of the file — an <smses> wrapper or bare <sms> elements both qualify.
        try (InputStream in = Files.newInputStream(source)) {
            // A single read, not looped, so the sniff may see fewer than 2048 bytes.
            byte[] buf = new byte[2048];
            int read = in.read(buf);
            if (read <= 0) {
                return false;
            }
            String head = new String(buf, 0, read, StandardCharsets.UTF_8);
            // A bare <sms must also carry address= to qualify.
            return head.contains("<smses") || (head.contains("<sms ") && head.contains("address="));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean acceptsDirectory(Path folder) {
        return true;
    }

    /** Per-run MMS state: the temp dir lazily created for extracted media, and a counter for unique names. */
    private static final class MmsScanState {
        /**
         * tempDir stays null until the first MMS part with data is written. partCount counts files
         * written in this run.
         */
        Path tempDir;
        int partCount;
    }

    @Override
    public ImportResult parse(Path source, Consumer<String> progress) throws Exception {
        ImportResult result = new ImportResult();
        MmsScanState mmsState = new MmsScanState();
        // synthKey → conversation, insertion-ordered so results keep file order.
        Map<String, ConversationBucket> conversations = new LinkedHashMap<>();

        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Both properties must be set before createXMLStreamReader; readers created afterwards use
        // them, so no DTD or external entity is processed.
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        long total = 0;
        try (InputStream in = Files.newInputStream(source)) {
            // UTF-8 is passed explicitly as the input encoding.
            XMLStreamReader reader = factory.createXMLStreamReader(in, "UTF-8");
            try {
                while (reader.hasNext()) {
                    // Only start tags matter here. readMmsMessage consumes its children through
                    // </mms>, so nested <part> and <addr> never reach this loop.
                    if (reader.next() != XMLStreamConstants.START_ELEMENT) {
                        continue;
                    }
                    String tag = reader.getLocalName();
                    if ("sms".equals(tag)) {
                        readSmsMessage(reader, conversations);
                    } else if ("mms".equals(tag)) {
                        readMmsMessage(reader, conversations, result, mmsState);
                    } else {
                        continue; // <smses> wrapper or an unknown element — not a message
                    }
                    total++;
                    // Reports at 50000, 100000, and so on.
                    if (progress != null && total % 50000 == 0) {
                        progress.accept("SMS/MMS: " + total + " messages parsed…");
                    }
                }
            } finally {
                // XMLStreamReader is not AutoCloseable and does not close its stream. The outer
                // try closes the InputStream.
                reader.close();
            }
        }

        // Threads come out in first-seen order, and each thread's messages stay in file order.
        for (ConversationBucket c : conversations.values()) {
            result.addConversation(c.thread, c.messages);
        }
        if (progress != null) {
            progress.accept("SMS/MMS: " + total + " messages across " + conversations.size() + " conversations");
        }
        return result;
    }

    /** Reads one {@code <sms>} element into its thread. */
    private Message readSmsMessage(XMLStreamReader reader, Map<String, ConversationBucket> conversations) {
        String address = attr(reader, "address");
        String dateAttr = attr(reader, "date");
        String typeAttr = attr(reader, "type");
        String body = attr(reader, "body");
        String contactName = nullIfUnknown(attr(reader, "contact_name"));

        // type=2 is a sent SMS; everything else is treated as received.
        boolean outgoing = "2".equals(typeAttr);
        String conversationId = conversationKey(contactName, address);
        String conversationName = pickContactName(contactName, address);
        String senderName = outgoing ? "Me" : pickSenderName(contactName, address);
        Message message = new Message(Platform.SMS, conversationId, parseTimestamp(dateAttr),
                senderName, body == null ? "" : body, null, false);
        conversationFor(conversations, conversationId, conversationName).messages.add(message);
        return message;
    }

    /** Reads one {@code <mms>} element, consuming its nested {@code <parts>} and {@code <addrs>}. */
    private Message readMmsMessage(XMLStreamReader reader, Map<String, ConversationBucket> conversations,
                                   ImportResult result, MmsScanState mmsState) throws Exception {
        String recordAddress = attr(reader, "address");
        String dateAttr = attr(reader, "date");
        String msgBox = attr(reader, "msg_box");
        String contactName = nullIfUnknown(attr(reader, "contact_name"));

        StringBuilder text = new StringBuilder();
        String attachmentName = null;
        String attachmentData = null;
        String attachmentType = null;
        int mediaParts = 0;
        String fromNumber = null;
        String toNumber = null;

        // Consume up to and including the matching </mms>: parts for the body + placeholders,
        // addrs for the sender (PDU type 137 = FROM) and recipient (PDU type 151 = TO).
        while (reader.hasNext()) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT) {
                String tag = reader.getLocalName();
                if ("part".equals(tag)) {
                    String contentType = attr(reader, "ct");
                    String partText = attr(reader, "text");
                    // A part with no ct is neither text nor media and is ignored.
                    if (contentType != null && contentType.startsWith("text/")) {
                        // text/plain, text/x-vlocation, … — the body lives in the `text` attribute.
                        // Multiple text parts are joined.
                        if (hasValue(partText)) {
                            if (text.length() > 0) {
                                text.append('\n');
                            }
                            text.append(partText);
                        }
                    } else if (contentType != null && !"application/smil".equalsIgnoreCase(contentType)) {
                        mediaParts++;
                        // Only the first media part supplies name, data and type; later ones only
                        // raise mediaParts.
                        if (attachmentName == null) {
                            String clName = attr(reader, "cl");
                            String nameAttr = attr(reader, "name");
                            // cl wins over name. "[media]" marks a part with neither, and
                            // writeMmsAttachment later replaces it with a synthetic name.
                            attachmentName = hasValue(clName) ? clName
                                    : hasValue(nameAttr) ? nameAttr : "[media]";
                            attachmentData = attr(reader, "data");
                            attachmentType = contentType;
                        }
                    }
                } else if ("addr".equals(tag)) {
                    String addr = attr(reader, "address");
                    String pduType = attr(reader, "type");
                    if ("137".equals(pduType)) {
                        fromNumber = addr;
                    } else if ("151".equals(pduType)) {
                        toNumber = addr;
                    }
                }
            } else if (event == XMLStreamConstants.END_ELEMENT && "mms".equals(reader.getLocalName())) {
                break;
            }
        }

        // Direction: msg_box 2 = sent; an authoritative record attribute wins over address heuristics.
        boolean outgoing;
        if ("1".equals(msgBox) || "2".equals(msgBox)) {
            outgoing = "2".equals(msgBox);
        } else if (fromNumber != null && recordAddress != null) {
            outgoing = !normalizeNumber(fromNumber).equals(normalizeNumber(recordAddress));
        } else {
            outgoing = false;
        }

        // The record address wins. Otherwise the other party is TO for sent and FROM for received
        // messages. A null here yields the key "sms:" and the name "Unknown".
        String partnerAddress = recordAddress != null ? recordAddress
                : (outgoing ? toNumber : fromNumber);
        String conversationId = conversationKey(contactName, partnerAddress);
        String conversationName = pickContactName(contactName, partnerAddress);
        String senderName = outgoing ? "Me" : pickSenderName(contactName, partnerAddress);
        Message message = new Message(Platform.SMS, conversationId, parseTimestamp(dateAttr),
                senderName, text.toString(), attachmentName, false);
        conversationFor(conversations, conversationId, conversationName).messages.add(message);

        if (attachmentName != null) {
            // Write the part's base64 bytes to a temp file and attach it; anything unextractable stays
            // a placeholder.
            AttachmentSource attachment = hasValue(attachmentData)
                    ? writeMmsAttachment(attachmentName, attachmentType, attachmentData, result, mmsState) : null;
            if (attachment != null) {
                result.addAttachment(message, attachment);
            }
            // Count a skip when nothing could be attached or the message had more than one media part.
            if (attachment == null || mediaParts > 1) {
                result.countSkip("media");
            }
        }
        return message;
    }

    /** Decode one MMS part's base64 bytes into a uniquely-named temp file, registering the temp dir with the result. */
    private static AttachmentSource writeMmsAttachment(String name, String contentType, String data,
                                                       ImportResult result, MmsScanState mmsState) {
        try {
            // Decoding runs first, so malformed base64 throws before any temp dir exists. The MIME
            // decoder ignores line breaks and other non-alphabet characters.
            byte[] bytes = Base64.getMimeDecoder().decode(data);
            if (mmsState.tempDir == null) {
                // The directory is created and registered with the result only once per run.
                mmsState.tempDir = Files.createTempDirectory("attic-scan-mms-");
                result.addTempPath(mmsState.tempDir);
            }
            // Sanitize the part name; a placeholder (starts with '[') means the part had no usable
            // filename, so fall back to a synthetic name keyed off the content type.
            String fileName = AttachmentSource.sanitizeSegment(name);
            if (fileName == null || fileName.startsWith("[")) {
                // With two files already written, an image/png part gets "mms-3.png", stored as
                // "3-mms-3.png".
                fileName = "mms-" + (mmsState.partCount + 1) + extensionForMime(contentType);
            }
            // Prefix with an index so same-named parts across messages never collide.
            Path temp = mmsState.tempDir.resolve((++mmsState.partCount) + "-" + fileName.replaceAll("[<>:\"|?*\\x00-\\x1f]", "_"));
            Files.write(temp, bytes);
            return AttachmentSource.forFile(fileName, temp, true);
        } catch (IllegalArgumentException | IOException e) {
            return null; // malformed base64 or an unwritable temp dir — leave it a placeholder
        }
    }

    private static String extensionForMime(String contentType) {
        if (contentType == null) {
            return ".bin";
        }
        switch (contentType.toLowerCase(Locale.ROOT)) {
            case "image/jpeg":
            case "image/jpg":
                return ".jpg";
            case "image/png":
                return ".png";
            case "image/gif":
                return ".gif";
            case "video/mp4":
                return ".mp4";
            case "video/3gpp":
                return ".3gp";
            case "audio/amr":
                return ".amr";
            case "audio/mpeg":
                return ".mp3";
            case "text/x-vcard":
            case "text/vcard":
                return ".vcf";
            default:
                return ".bin";
        }
    }

    private static ConversationBucket conversationFor(Map<String, ConversationBucket> conversations,
                                                      String conversationId, String conversationName) {
        // The name from a thread's first message is kept. Later messages with the same key never
        // rename it.
        return conversations.computeIfAbsent(conversationId,
                id -> new ConversationBucket(new Conversation(id, conversationName, Platform.SMS)));
    }

    private static String conversationKey(String contactName, String address) {
        // "Alex Smith" gives "sms:alex-smith", and "+1 (555) 111-2222" gives "sms:15551112222". A
        // name with no letter, mark or digit of any script reduces to "sms:".
        String basis = contactName != null && !contactName.isBlank() ? contactName : normalizeNumber(orEmpty(address));
        String slug = basis.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{M}\\p{N}]+", "-").replaceAll("(^-|-$)", "");
        return "sms:" + slug;
    }

private static String pickContactName(String contactName, String address) {
    if (hasText(contactName)) {
        return contactName;
    }
    // Falls back to the stripped address, then to "Unknown".
    String fallback = orEmpty(address).strip();
    return fallback.isEmpty() ? "Unknown" : fallback;
}

private static String pickSenderName(String contactName, String address) {
    if (hasText(contactName)) {
        return contactName;
    }
    String fallback = orEmpty(address).strip();
    return fallback.isEmpty() ? "Unknown" : address.strip();
}

private static boolean hasText(String value) {
    return value != null && !value.isBlank();
}

private static String nullIfUnknown(String value) {
    if (value == null) {
        return null;
    }
    String stripped = value.strip();
    // Blank values and "(Unknown)" in any case count as absent. Other values are returned
    // stripped.
    if (stripped.isEmpty() || UNKNOWN_LABEL.equalsIgnoreCase(stripped)) {
        return null;
    }
    return stripped;
}

    /** {@code true} when an MMS part attribute carries real content (not absent or the literal "null"). */
    private static boolean hasValue(String value) {
        // The literal string "null" counts as absent.
        return value != null && !value.isEmpty() && !"null".equals(value);
    }

    /** Strips formatting characters so {@code "+1 555-111-2222"} and {@code "+15551112222"} match. */
    private static String normalizeNumber(String address) {
        // Only whitespace, parentheses and hyphens are removed. '+' is kept, so "+15551112222" and
        // "15551112222" do not match.
        return address == null ? "" : address.replaceAll("[\\s()\\-]", "");
    }

    private static String attr(XMLStreamReader reader, String name) {
        return reader.getAttributeValue(null, name);
    }

    /** The {@code date} attribute is already epoch-millis; return it directly (0 when absent). */
    private static long parseTimestamp(String dateAttr) {
        // Blank or non-numeric values such as "abc" become 0 rather than failing the row.
        if (dateAttr == null || dateAttr.isBlank()) {
            return 0L;
        }
        try {
            return Long.parseLong(dateAttr.strip());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** Accumulates one thread's messages during the single streaming pass. */
    private static final class ConversationBucket {
        final Conversation thread;
        final List<Message> messages = new ArrayList<>();

        ConversationBucket(Conversation thread) {
            this.thread = thread;
        }
    }

    /** A {@code contact_name} value that is treated as no contact name at all. */
    private static final String UNKNOWN_LABEL = "(Unknown)";
}
