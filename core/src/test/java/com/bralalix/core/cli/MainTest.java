/*
 * End-to-end tests of the command-line entry point. Each test runs Main.main with an argument
 * array, captures what it prints through the Fixtures helper captureOut, and checks that text
 * together with the files written under a per-test temporary folder. The import tests build sample
 * exports with Fixtures and import them into an output folder. They then read back meta.json,
 * messages.jsonl, the copied media, the hash index and report.txt. The remaining tests cover the
 * licence subcommands, the usage text and LanguagePrinter, which reads the default display locale.
 */
package com.bralalix.core.cli;

import static com.bralalix.core.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.i18n.LanguagePrinter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    /**
     * A fresh folder for each test, so every import starts with an empty output folder and no hash
     * index.
     */
    @TempDir Path tmp;

    /**
     * Returns the first line of a conversation's messages.jsonl that contains the given text.
     * orElseThrow fails the test with NoSuchElementException when no line matches, and the try
     * block closes the file stream.
     */
    private static String line(Path conversation, String contains) throws Exception {
        try (Stream<String> lines = Files.lines(conversation.resolve("messages.jsonl"))) {
            return lines.filter(l -> l.contains(contains)).findFirst().orElseThrow();
        }
    }

    @Test
    void importMergesEveryKindOfSourceOnceAndGoesOnPastADamagedOne() throws Exception {
        Path in = tmp.resolve("in");
        Path waTxt = whatsAppTxt(in, "Alice", "Hello", "Hi there");
        Path waZip = whatsAppZip(in, "Carol");
        Path fb = facebookFolder(in.resolve("fb"));
        Path db = iMessageDb(in.resolve("im"));
        Path sevenZ = sevenZ(in.resolve("sms.7z"), "sms.xml", smsXml());
        Path tarGz = tarGz(in.resolve("chat.tar.gz"), "WhatsApp Chat with Bob.txt",
                whatsAppText("Bob", "From a tarball").getBytes());
        Path gz = gz(in.resolve("WhatsApp Chat with Hal.txt.gz"), whatsAppText("Hal", "Zipped"));
        // A message_1.json cut off mid-object, so parsing it fails; the run must count it as one
        // error and carry on with the other sources.
        Path broken = write(in.resolve("broken/message_1.json"), "{\"sender_name\":\"x\",\"timestamp_ms\":1, oops");
        Path out = tmp.resolve("out");
        // The output folder comes first and the eight sources follow; the same array is reused for
        // the second import below.
        String[] args = Stream.of(out, waTxt, waZip, fb, db, sevenZ, tarGz, gz, broken)
                .map(Path::toString).toArray(String[]::new);

        String first = captureOut(() -> Main.main(Stream.concat(Stream.of("import"), Stream.of(args))
                .toArray(String[]::new)));
        // Twelve messages in seven conversations come from the sources, and the broken file is the
        // single error.
        assertTrue(first.contains("12 messages seen, 12 added, 0 duplicates, 7 conversation(s), 1 error(s)"), first);

        Path conversations = out.resolve("conversations");
        // Each conversation gets a folder named platform-contact holding a meta.json.
        for (String dir : new String[] {"whatsapp-alice", "whatsapp-carol", "messenger-dan", "sms-alex",
                "imessage-eve", "whatsapp-bob", "whatsapp-hal"}) {
            assertTrue(Files.isRegularFile(conversations.resolve(dir).resolve("meta.json")), dir);
        }
        assertTrue(Files.readString(conversations.resolve("whatsapp-alice/meta.json"))
                .contains("\"platform\":\"whatsapp\",\"messages\":2"));
        // Media from inside a zip is copied into the conversation's media folder under a numbered
        // name, and the message line points to it by that relative path.
        assertTrue(line(conversations.resolve("whatsapp-carol"), "PHOTO").contains("\"file\":\"media/00000001-PHOTO.jpg\""));
        assertEquals("JPEG", Files.readString(conversations.resolve("whatsapp-carol/media/00000001-PHOTO.jpg")));
        assertTrue(line(conversations.resolve("messenger-dan"), "Second").contains("\"file\":\"media/p1.png\""));
        assertTrue(line(conversations.resolve("sms-alex"), "pic").contains("\"file\":\"media/img.jpg\""));
        assertTrue(line(conversations.resolve("imessage-eve"), "photo").contains("\"file\":\"media/cat.jpg\""));
        // The hash index holds one line per added message, 12 here.
        assertEquals(12, Files.readAllLines(out.resolve(".index/hashes")).size());
        assertTrue(Files.readString(out.resolve("report.txt")).contains("Errors: 1"));

        // Importing the same sources into the same folder again finds every hash already in the
        // index. All 12 count as duplicates, nothing is added, no conversation is written, and the
        // damaged file still errors.
        String second = captureOut(() -> Main.main(Stream.concat(Stream.of("import"), Stream.of(args))
                .toArray(String[]::new)));
        assertTrue(second.contains("12 messages seen, 0 added, 12 duplicates, 0 conversation(s), 1 error(s)"), second);
        // Still two lines, so the second run appended nothing to the existing conversation.
        assertEquals(2, Files.readAllLines(conversations.resolve("whatsapp-alice/messages.jsonl")).size());
    }

    @Test
    void importReadsATelegramExport() throws Exception {
        Path export = telegramExport(tmp.resolve("tg"));
        Path out = tmp.resolve("out");
        String printed = captureOut(() -> Main.main(new String[] {"import", out.toString(), export.toString()}));
        assertTrue(printed.contains("4 messages seen, 4 added, 0 duplicates, 2 conversation(s), 0 error(s)"), printed);
        Path frank = out.resolve("conversations/telegram-frank");
        assertTrue(line(frank, "Frank").contains("\"text\":\"Hi there\""));
        // The phone call in the Telegram export becomes a system message with a null sender.
        assertTrue(line(frank, "phone_call").contains("\"sender\":null"));
        assertTrue(line(frank, "phone_call").contains("\"system\":true"));
        assertTrue(line(frank, "photo_1").contains("\"file\":\"media/photo_1.jpg\""));
        assertEquals("TGPHOTO", Files.readString(frank.resolve("media/photo_1.jpg")));
        // The meta id carries a platform prefix, telegram:102 here.
        assertTrue(Files.readString(out.resolve("conversations/telegram-grace/meta.json"))
                .contains("\"id\":\"telegram:102\""));
    }

    @Test
    void licenceToolsSignAndRefuseKeysTheVendorKeyDidNotSign() throws Exception {
        // The keys folder does not exist yet, so keygen has to create parent folders for the size
        // check to pass.
        Path keyFile = tmp.resolve("keys/private.key");
        String keygen = captureOut(() -> Main.main(new String[] {"license-keygen", keyFile.toString()}));
        assertTrue(Files.size(keyFile) > 0);
        assertTrue(keygen.contains("PUBLIC key"), keygen);

        // license-sign takes a key file, email, edition, issue date, and either a bare number or a
        // product spec such as CHT:1,EML:2; trim drops the printed newline.
        String bare = captureOut(() -> Main.main(new String[] {"license-sign", keyFile.toString(),
                "a@mail.example", "personal", "2024-01-01", "2"})).trim();
        String spec = captureOut(() -> Main.main(new String[] {"license-sign", keyFile.toString(),
                "a@mail.example", "family", "2024-01-01", "CHT:1,EML:2"})).trim();
        // A key is two URL-safe Base64 parts joined by a dot.
        assertTrue(bare.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"), bare);
        assertNotEquals(bare, spec);

        // license-verify reports the freshly signed key as failing its signature check, so it does
        // not verify against the key made here. It prints INVALID and the reason rather than
        // letting an exception escape.
        assertEquals("INVALID: signature check failed",
                captureOut(() -> Main.main(new String[] {"license-verify", spec})).trim());
        // Without a dot the key cannot be split into payload and signature.
        assertEquals("INVALID: malformed",
                captureOut(() -> Main.main(new String[] {"license-verify", "no-dot-here"})).trim());
    }

    @Test
    void noArgumentsOrAnUnknownCommandPrintTheUsage() throws Exception {
        // Both with no arguments and with an unknown command, main prints the usage, which lists
        // the subcommands.
        assertTrue(captureOut(() -> Main.main(new String[0])).contains("license-keygen"));
        assertTrue(captureOut(() -> Main.main(new String[] {"frobnicate"})).contains("import <output-dir>"));
    }

    @Test
    void languagePrinterPrintsTheDisplayLanguage() throws Exception {
        // The display locale is JVM-wide state, so it is saved and restored in finally to keep
        // other tests unaffected.
        Locale old = Locale.getDefault(Locale.Category.DISPLAY);
        try {
            Locale.setDefault(Locale.Category.DISPLAY, Locale.GERMANY);
            assertEquals("de", captureOut(() -> LanguagePrinter.printLanguage(new String[0])).trim());
        } finally {
            Locale.setDefault(Locale.Category.DISPLAY, old);
        }
    }
}
