/*
 * Builds small chat exports of each supported kind for tests: WhatsApp text and zip, a Messenger
 * thread folder, SMS backup XML, an iMessage SQLite database, a Telegram account export, an
 * AES-encrypted zip, and 7z, tar.gz and gz archives. Most builders write under the folder they are
 * given and return the path they created. Text files go through write, which creates missing
 * parent folders first. whatsAppText produces the chat lines that the txt, zip and encrypted-zip
 * builders all reuse. captureOut swaps the global System.out for the length of one call and puts
 * it back afterwards.
 */
package com.bralalix.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/** Small chat exports of every supported kind, written into a test's temporary folder. */
public final class Fixtures {

    /**
     * Only static helpers, so no instances are made.
     */
    private Fixtures() {}

    /**
     * Builds one line per element, all on the same date, with the minute taken from the element's
     * index. For example, index 3 for sender Ann with text "x" gives "[01.02.2024, 10:03:00] Ann:
     * x", so the lines are in time order. %n writes the platform line separator, so on Windows
     * each line ends in CRLF.
     */
    public static String whatsAppText(String sender, String... lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            sb.append(String.format("[01.02.2024, 10:%02d:00] %s: %s%n", i, sender, lines[i]));
        }
        return sb.toString();
    }

    /** A WhatsApp chat export as a .txt file. */
    public static Path whatsAppTxt(Path dir, String contact, String... lines) throws IOException {
        // The contact is both the file-name suffix and the sender of every line.
        return write(dir.resolve("WhatsApp Chat with " + contact + ".txt"), whatsAppText(contact, lines));
    }

    /** A WhatsApp zip export: _chat.txt with one photo message, and the photo. */
    public static Path whatsAppZip(Path dir, String contact) throws IOException {
        Path zip = dir.resolve("WhatsApp Chat - " + contact + ".zip");
        // Files.newOutputStream does not create parent folders, unlike write, so the folder must
        // exist before the zip stream opens.
        Files.createDirectories(dir);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("_chat.txt"));
            // The attachment marker in the second chat line names the entry written next, so the
            // two names must stay identical.
            out.write(whatsAppText(contact, "Look", "<attached: 00000001-PHOTO.jpg>")
                    .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("00000001-PHOTO.jpg"));
            out.write("JPEG".getBytes(StandardCharsets.US_ASCII));
        }
        return zip;
    }

    /** A Messenger thread folder with message_1.json and one photo. */
    public static Path facebookFolder(Path dir) throws IOException {
        // The photo sits at the relative path that the JSON "uri" points to.
        write(dir.resolve("photos/p1.png"), "PNG");
        // The messages are listed newest first: 1700000100000 comes before 1700000000000. A reader
        // that orders by timestamp_ms therefore puts "First" ahead of "Second".
        write(dir.resolve("message_1.json"), """
                {"participants":[{"name":"Dan"}],"messages":[
                {"sender_name":"Dan","timestamp_ms":1700000100000,"content":"Second","photos":[{"uri":"photos/p1.png"}]},
                {"sender_name":"Me","timestamp_ms":1700000000000,"content":"First"}],
                "title":"Dan","thread_path":"inbox/dan_1"}
                """);
        return dir;
    }

    /** An SMS Backup & Restore file: one SMS and one MMS with an image part. */
    public static String smsXml() {
        // count="2" matches the two records. The sms and the mms share one address and
        // contact_name. The mms carries a text part and an image part whose bytes are inline in
        // the data attribute.
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <smses count="2">
                <sms protocol="0" address="+15551112222" date="1690000000000" type="1" body="Hey" contact_name="Alex" />
                <mms date="1690000100000" msg_box="1" address="+15551112222" contact_name="Alex"><parts>
                <part seq="0" ct="text/plain" text="pic" />
                <part seq="1" ct="image/jpeg" name="img.jpg" data="SkZJRg==" /></parts></mms>
                </smses>
                """;
    }

    /** An iMessage chat.db with two messages, the second with an attachment on disk. */
    public static Path iMessageDb(Path dir) throws Exception {
        Files.createDirectories(dir);
        // This file matches the tail of the attachment row's filename column,
        // "~/Library/Messages/Attachments/ab/cat.jpg", so it sits under dir/Attachments/ab.
        write(dir.resolve("Attachments/ab/cat.jpg"), "CAT");
        Path db = dir.resolve("chat.db");
        // The "jdbc:sqlite:" URL needs an SQLite JDBC driver on the test classpath, and it creates
        // chat.db if the file is absent.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             Statement st = c.createStatement()) {
            // The statements run in order, so tables exist before the inserts. The join tables tie
            // chat 1 to messages 1 and 2, and message 2 to attachment 1. Message 1 has
            // is_from_me=1 and handle 0. Message 2 comes from handle 1 and has
            // cache_has_attachments=1.
            for (String sql : new String[] {
                "create table chat(ROWID integer primary key, guid text, chat_identifier text, display_name text)",
                "create table message(ROWID integer primary key, text text, attributedBody blob, date integer,"
                        + " is_from_me integer, cache_has_attachments integer, handle_id integer)",
                "create table handle(ROWID integer primary key, id text)",
                "create table chat_message_join(chat_id integer, message_id integer)",
                "create table attachment(ROWID integer primary key, transfer_name text, filename text)",
                "create table message_attachment_join(message_id integer, attachment_id integer)",
                "insert into chat values(1, 'iMessage;-;+1555', '+1555', 'Eve')",
                "insert into handle values(1, '+1555')",
                "insert into message values(1, 'Hi Eve', null, 700000000000000000, 1, 0, 0)",
                "insert into message values(2, 'photo', null, 700000001000000000, 0, 1, 1)",
                "insert into chat_message_join values(1, 1), (1, 2)",
                "insert into attachment values(1, 'cat.jpg', '~/Library/Messages/Attachments/ab/cat.jpg')",
                "insert into message_attachment_join values(2, 1)"}) {
                // JDBC connections start in auto-commit mode, so each insert is committed as soon
                // as it runs.
                st.execute(sql);
            }
        }
        return db;
    }

    /** A Telegram Desktop whole-account export: two chats, text pieces, a photo, a service entry. */
    public static Path telegramExport(Path dir) throws IOException {
        // This path is the value of message 3's "photo" field.
        write(dir.resolve("photos/photo_1.jpg"), "TGPHOTO");
        // The export covers a service entry with empty text, a text given as an array that mixes a
        // plain string with a bold entity object, a message whose text is empty but which has a
        // photo, and a second chat dated by an ISO "date" instead of "date_unixtime".
        return write(dir.resolve("result.json"), """
                {"about":"export","chats":{"about":"chats","list":[
                {"name":"Frank","type":"personal_chat","id":101,"messages":[
                {"id":1,"type":"service","date_unixtime":"1704189600","actor":"Frank","action":"phone_call","text":""},
                {"id":2,"type":"message","date_unixtime":"1704189660","from":"Frank","text":["Hi ",{"type":"bold","text":"there"}]},
                {"id":3,"type":"message","date_unixtime":"1704189720","from":"Me","text":"","photo":"photos/photo_1.jpg"}]},
                {"name":"Grace","type":"personal_chat","id":102,"messages":[
                {"id":1,"type":"message","date":"2024-01-03T10:00:00","from":"Grace","text":"Yo"}]}]}}
                """);
    }

    /** An AES-encrypted zip holding a WhatsApp chat with {@code contact}. */
    public static Path encryptedZip(Path zip, String password, String contact) throws IOException {
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.AES);
        // The plain copy goes to a sibling folder named after the zip. For example, in/locked.zip
        // with contact Fay gives in/locked.zip-plain/WhatsApp Chat with Fay.txt.
        Path chat = whatsAppTxt(zip.resolveSibling(zip.getFileName() + "-plain"), contact, "secret");
        // zip4j encrypts the added file with the password, following params, and stores it under
        // its own file name.
        try (ZipFile z = new ZipFile(zip.toFile(), password.toCharArray())) {
            z.addFile(chat.toFile(), params);
        }
        return zip;
    }

    public static Path sevenZ(Path archive, String entry, String content) throws IOException {
        try (SevenZOutputFile out = new SevenZOutputFile(archive.toFile())) {
            SevenZArchiveEntry e = new SevenZArchiveEntry();
            e.setName(entry);
            // The entry must be closed with closeArchiveEntry before the archive itself is closed.
            out.putArchiveEntry(e);
            out.write(content.getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        return archive;
    }

    public static Path tarGz(Path archive, String entry, byte[] bytes) throws IOException {
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(
                new GzipCompressorOutputStream(Files.newOutputStream(archive)))) {
            // A tar header records the entry's size. It is therefore set before putArchiveEntry
            // and must equal the number of bytes written.
            TarArchiveEntry e = new TarArchiveEntry(entry);
            e.setSize(bytes.length);
            out.putArchiveEntry(e);
            out.write(bytes);
            out.closeArchiveEntry();
        }
        return archive;
    }

    public static Path gz(Path archive, String content) throws IOException {
        // Plain gzip holds one unnamed stream, unlike the tar.gz above.
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(archive))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return archive;
    }

    public static Path write(Path file, String content) throws IOException {
        // toAbsolutePath comes first because a bare relative name such as "x.txt" has a null
        // parent. Files.writeString then replaces any existing content.
        Files.createDirectories(file.toAbsolutePath().getParent());
        return Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    /** Runs {@code body} and returns what it printed to standard output. */
    public static String captureOut(ThrowingRunnable body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The stream autoflushes and encodes as UTF-8, matching the decoding at the end. Because
        // System.out is global, output from other threads during the call is captured too.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            // Restoring in finally keeps later tests printing to the real console even when body
            // throws.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    /**
     * Unlike Runnable, this lets test bodies throw checked exceptions.
     */
    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }
}
