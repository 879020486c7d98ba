package com.bralalix.core.archive;

import com.bralalix.core.cleanup.Trash;
import com.bralalix.core.importer.AttachmentSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies attachments into a conversation folder's {@code media/} subfolder. A file whose name is
 * taken by other content gets a free name ("photo (2).jpg"); identical content already stored is
 * not copied again.
 */
public final class MediaStore {

    /** What happened to one attachment. */
    public enum Status { COPIED, PRESENT, FAILED }

    /** The outcome, with the stored file's path relative to the conversation folder. */
    public record StoreResult(Status status, String relativePath) {
        public boolean isStored() {
            return status != Status.FAILED;
        }
    }

    private final Path conversationDir;

    public MediaStore(Path conversationDir) {
        this.conversationDir = conversationDir;
    }

    /** Stores the attachment's bytes; never throws, a failure is reported as FAILED. */
    public StoreResult importMedia(AttachmentSource source) {
        Path media = conversationDir.resolve("media");
        Path part = null;
        try {
            Files.createDirectories(media);
            part = Files.createTempFile(media, ".incoming-", ".part");
            try (InputStream in = source.opener().open()) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            String name = AttachmentSource.sanitizeSegment(source.key());
            if (name == null) {
                name = "attachment";
            }
            // The first name that is free or already holds these very bytes.
            Path incoming = part;
            String free = Trash.freeName(name, n -> holdsOther(media.resolve(n), incoming));
            Path target = media.resolve(free);
            if (Files.exists(target)) {
                return new StoreResult(Status.PRESENT, "media/" + free);
            }
            Files.move(part, target);
            part = null;
            return new StoreResult(Status.COPIED, "media/" + free);
        } catch (IOException | RuntimeException e) {
            return new StoreResult(Status.FAILED, null);
        } finally {
            if (part != null) {
                try {
                    Files.deleteIfExists(part);
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Whether {@code target} exists with content other than {@code incoming}'s. */
    private static boolean holdsOther(Path target, Path incoming) {
        try {
            return Files.exists(target) && Files.mismatch(incoming, target) != -1;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
