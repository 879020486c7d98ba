/*
 * Checks ArchiveScanner's scan counts, the library files it writes, and the CleanupItem and
 * CleanupFolder results that say whether a source may go. Each test builds inputs with Fixtures in
 * a JUnit temporary folder, scans them into tmp/lib, and passes a status callback that ignores its
 * input. The last test mixes five sources so that each keep reason is checked against the others.
 */
package com.bralalix.core.archive;

import static com.bralalix.core.Fixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import com.bralalix.core.cleanup.CleanupFolder;
import com.bralalix.core.cleanup.CleanupItem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveScannerTest {

    @TempDir Path tmp;

    /**
     * Keys items by path relative to base; for example, tmp/in/lossy/message_1.json becomes
     * "lossy/message_1.json". Collectors.toMap throws IllegalStateException on a repeated key, so
     * two items for one path fail the test.
     */
    private static Map<String, CleanupItem> byPath(Path base, List<CleanupItem> items) {
        return items.stream().collect(Collectors.toMap(
                i -> base.toAbsolutePath().relativize(i.path()).toString(), i -> i));
    }

    @Test
    void aMessageRepeatedInOneScanIsStoredOnceAndCountedAsADuplicate() throws Exception {
        // Both lines have the same timestamp, sender and text, so the second should count as a
        // duplicate instead of a new message.
        String line = "[01.02.2024, 10:00:00] Ann: same\n";
        Path chat = write(tmp.resolve("in/WhatsApp Chat with Ann.txt"), line + line);
        ArchiveScanner scanner = new ArchiveScanner();
        ArchiveScanner.ScanCounts counts = scanner.scan(List.of(chat), tmp.resolve("lib"), s -> {});
        assertEquals(1, counts.added());
        assertEquals(1, counts.duplicates());
        CleanupItem item = scanner.getItems().get(0);
        assertEquals("1 of 2 messages repeats another one", item.message());
        assertTrue(item.measured(), "all its messages are stored, so it may still go");
    }

    @Test
    void chatsTitledInAnotherScriptStayApart() throws Exception {
        Path in = tmp.resolve("in");
        // Titles are written in Cyrillic. Each one must get its own folder, whatsapp-иван and
        // whatsapp-мария, giving two conversations.
        ArchiveScanner.ScanCounts counts = new ArchiveScanner().scan(
                List.of(whatsAppTxt(in, "Иван", "привет"), whatsAppTxt(in, "Мария", "привет")), tmp.resolve("lib"), s -> {});
        assertEquals(2, counts.conversations());
        assertTrue(Files.readString(tmp.resolve("lib/conversations/whatsapp-иван/meta.json")).contains("\"title\":\"Иван\""));
        assertTrue(Files.readString(tmp.resolve("lib/conversations/whatsapp-мария/meta.json")).contains("\"title\":\"Мария\""));
    }

    @Test
    void theTrialCapHoldsAcrossScansAndNamesWhatWaits() throws Exception {
        Path chat = whatsAppTxt(tmp.resolve("in"), "Bo", "1", "2", "3", "4", "5");
        Path lib = tmp.resolve("lib");
        ArchiveScanner scanner = new ArchiveScanner();
        scanner.setRootDir(tmp.resolve("state"));
        // The fourth argument is the cap, and 5 messages against a cap of 3 leave 2 waiting.
        // Because not every message is stored, the item is unmeasured and no folder is offered for
        // removal.
        ArchiveScanner.ScanCounts first = scanner.scan(List.of(chat), lib, s -> {}, 3);
        assertEquals(3, first.added());
        assertTrue(first.hasSkipped());
        assertEquals("2 of 5 messages wait for a licence", scanner.getItems().get(0).message());
        assertFalse(scanner.getItems().get(0).measured());
        assertTrue(scanner.getFolders().isEmpty());

        // The scanner reuses the state in its root dir, which still holds 3, so a second scan adds
        // nothing and skips the same 2.
        ArchiveScanner.ScanCounts second = scanner.scan(List.of(chat), lib, s -> {}, 3);
        assertEquals(0, second.added());
        assertEquals(2, second.skipped());
        assertEquals(3, StateStore.ofDirectory(tmp.resolve("state")).load());
    }

    @Test
    void keepReasonsSayWhySourcesStay() throws Exception {
        Path in = tmp.resolve("in");
        Path clean = whatsAppTxt(in, "Cy", "hello");
        // The messages array holds the number 7, which is not a message, next to one valid
        // message.
        Path lossy = write(in.resolve("lossy/message_1.json"), """
                {"title":"Di","messages":[7,{"sender_name":"Di","timestamp_ms":1700000000000,"content":"x"}]}""");
        // The JSON is cut off mid-object, so it cannot be parsed.
        Path damaged = write(in.resolve("damaged/message_1.json"), "{\"sender_name\":\"x\",\"timestamp_ms\":1, oops");
        Path withOthers = in.resolve("WhatsApp Chat - Ed.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(withOthers))) {
            out.putNextEntry(new ZipEntry("_chat.txt"));
            out.write(whatsAppText("Ed", "hi").getBytes());
            out.putNextEntry(new ZipEntry("tax.pdf"));
            out.write(1);
        }
        Path locked = encryptedZip(in.resolve("locked.zip"), "secret", "Fay");

        ArchiveScanner scanner = new ArchiveScanner();
        ArchiveScanner.ScanCounts counts = scanner.scan(List.of(clean, lossy, damaged, withOthers, locked),
                tmp.resolve("lib"), s -> {});
        // Of the five sources, exactly one counts as an error.
        assertEquals(1, counts.errors());
        // Only the clean chat may be removed, and paths are compared absolute and normalized.
        assertEquals(List.of(clean.toAbsolutePath().normalize()),
                scanner.getFolders().stream().map(CleanupFolder::path).toList());

        Map<String, CleanupItem> kept = byPath(in, scanner.getItems());
        assertEquals("1 entry is not a message", kept.get("lossy/message_1.json").message());
        assertTrue(kept.get("lossy/message_1.json").measured());
        assertEquals("Damaged", kept.get("damaged/message_1.json").message());
        assertFalse(kept.get("damaged/message_1.json").measured());
        assertEquals("Also holds files that are not chats: documents", kept.get("WhatsApp Chat - Ed.zip").message());
        assertTrue(kept.get("WhatsApp Chat - Ed.zip").measured());
        assertEquals("Encrypted, and no password was given", kept.get("locked.zip").message());
        assertFalse(kept.get("locked.zip").measured());
    }
}
