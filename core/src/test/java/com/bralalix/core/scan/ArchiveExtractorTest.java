/*
 * Tests ArchiveExtractor.scan on archives built by Fixtures. An encrypted zip opens after one
 * wrong password, the same zip stays locked when the password provider returns null, and a zip
 * inside a tar.gz is unpacked with its file traced back to the outer archive. The extractor takes
 * a path predicate and an optional note consumer. Extracted files live in a temporary folder that
 * each test removes with deleteTempDir.
 */
package com.bralalix.core.scan;

import static com.bralalix.core.Fixtures.*;

import com.bralalix.core.Fixtures;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveExtractorTest {

    @TempDir Path tmp;

    private Path encryptedZip() throws Exception {
        return Fixtures.encryptedZip(tmp.resolve("locked.zip"), "right", "Ann");
    }

    @Test
    void aWrongPasswordIsAskedAgainAndTheRightOneOpensTheZip() throws Exception {
        Path zip = encryptedZip();
        List<Boolean> retries = new ArrayList<>();
        // The provider records the retry flag on each call and answers wrong first and right
        // after, so the flags must read false then true.
        ArchiveExtractor extractor = new ArchiveExtractor(p -> p.toString().endsWith(".txt"), null)
                .setPasswordProvider((archive, retry) -> {
                    retries.add(retry);
                    return (retries.size() == 1 ? "wrong" : "right").toCharArray();
                });
        ArchiveExtractor.ExtractionResult result = extractor.scan(List.of(zip));
        try {
            assertEquals(List.of(false, true), retries);
            assertEquals(1, result.files().size());
            assertEquals("WhatsApp Chat with Ann.txt", result.files().get(0).getFileName().toString());
            // originalArchiveOf maps an extracted file back to the absolute, normalized path of
            // the archive it came from.
            assertEquals(zip.toAbsolutePath().normalize(), extractor.originalArchiveOf(result.files().get(0)));
            assertEquals(ArchiveExtractor.STATUS_OPENED, extractor.getStatusByArchive().values().iterator().next());
        } finally {
            result.deleteTempDir();
        }
        // deleteTempDir removes the whole extraction folder, not just the files.
        assertFalse(Files.exists(result.tempDir()));
    }

    @Test
    void skippingThePasswordLeavesTheZipLocked() throws Exception {
        Path zip = encryptedZip();
        List<String> notes = new ArrayList<>();
        ArchiveExtractor extractor = new ArchiveExtractor(p -> false, notes::add)
                .setPasswordProvider((archive, retry) -> null);
        ArchiveExtractor.ExtractionResult result = extractor.scan(List.of(zip));
        assertTrue(result.files().isEmpty());
        assertEquals(ArchiveExtractor.STATUS_LOCKED, extractor.getStatusByArchive().values().iterator().next());
        // The note is indented by two spaces and uses only the archive's file name.
        assertTrue(notes.contains("  locked.zip is encrypted and was skipped"), notes.toString());
        result.deleteTempDir();
    }

    @Test
    void nestedArchivesAreUnpackedAndTracedToTheOuterOne() throws Exception {
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        // An in-memory zip with one file in a subfolder becomes the single entry of the outer
        // tar.gz.
        try (ZipOutputStream out = new ZipOutputStream(inner)) {
            out.putNextEntry(new ZipEntry("chat/notes.txt"));
            out.write("x".getBytes());
        }
        Path outer = tmp.resolve("outer.tar.gz");
        tarGz(outer, "inner.zip", inner.toByteArray());
        ArchiveExtractor extractor = new ArchiveExtractor(p -> false, null);
        ArchiveExtractor.ExtractionResult result = extractor.scan(List.of(outer));
        try {
            assertEquals(1, result.files().size());
            assertEquals("notes.txt", result.files().get(0).getFileName().toString());
            // Across two levels of nesting, the file traces to the outer tar.gz rather than to
            // inner.zip.
            assertEquals(outer.toAbsolutePath().normalize(), extractor.originalArchiveOf(result.files().get(0)));
        } finally {
            result.deleteTempDir();
        }
    }
}
