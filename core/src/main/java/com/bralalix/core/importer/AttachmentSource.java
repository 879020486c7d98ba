package com.bralalix.core.importer;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One attachment found while parsing an export: a named file the importer only
 * <em>knows about</em>. Nothing here has been read into memory.
 *
 * <ul>
 *   <li>{@link #key()} — the attachment's file name.</li>
 *   <li>{@link #absolutePath()} — where the file comes from: a normalized on-disk path,
 *       or {@code "<archive>!<entryName>"} for an archive entry.</li>
 *   <li>{@link #fromArchive()} — whether the file is flagged as archive-sourced.</li>
 * </ul>
 *
 * <p>The file is opened on demand via {@link #opener()} and the caller owns (and must
 * close) the returned stream.
 */
public record AttachmentSource(String key,
                               String absolutePath,
                               boolean fromArchive,
                               StreamOpener opener) {

    /** Opens one attachment's bytes. */
    @FunctionalInterface
    public interface StreamOpener {
        /** @throws IOException if the file can't be read. */
        InputStream open() throws IOException;
    }

    /** A loose on-disk file (e.g. a chat.db attachment): named by its path. */
    public static AttachmentSource forFile(String name, Path file, boolean fromArchive) {
        Path abs = file.toAbsolutePath().normalize();
        return new AttachmentSource(name, normalizedPath(abs), fromArchive,
                () -> Files.newInputStream(abs));
    }

    /**
     * A file inside a zip archive: named by {@code "<archive>!<entry>"} and flagged
     * {@code fromArchive}. Opening it re-opens the archive and reads the entry; closing
     * the stream also closes the archive.
     */
    public static AttachmentSource forArchiveEntry(String name, Path archive, String entryName) {
        Path abs = archive.toAbsolutePath().normalize();
        return new AttachmentSource(name, archiveKey(abs, entryName), true, () -> {
            ZipFile zip = new ZipFile(abs.toFile());
            try {
                ZipEntry entry = zip.getEntry(entryName);
                if (entry == null) throw new NoSuchFileException(abs + "!" + entryName);
                InputStream in = zip.getInputStream(entry);
                return new FilterInputStream(in) {
                    @Override public void close() throws IOException {
                        try { super.close(); } finally { zip.close(); }
                    }
                };
            } catch (IOException | RuntimeException e) {
                zip.close();
                throw e;
            }
        });
    }

    /** Canonical source-path form: absolute + normalized, so the same file keys identically. */
    public static String normalizedPath(Path abs) {
        return abs.toAbsolutePath().normalize().toString();
    }

    /** The archive-entry form of {@code "<archive>!<entry>"}. */
    public static String archiveKey(Path archive, String entryName) {
        return normalizedPath(archive) + "!" + entryName.replace('\\', '/');
    }

    /**
     * Rejects a path segment that is not a plain file name — null/blank, {@code .}/{@code ..},
     * or anything containing a separator, colon or NUL.
     *
     * @return the (stripped) segment, or {@code null} if it is not a valid file name
     */
    public static String sanitizeSegment(String raw) {
        if (raw == null) return null;
        String s = raw.strip();
        if (s.isEmpty() || s.equals(".") || s.equals("..")
                || s.indexOf('/') >= 0 || s.indexOf('\\') >= 0
                || s.indexOf(':') >= 0 || s.indexOf('\u0000') >= 0) {
            return null;
        }
        return s;
    }

    /**
     * Resolves {@code base}/{@code name} to an existing regular file that is a direct child
     * of {@code base}, or {@code null} when the name is not a plain file name, the result
     * would escape {@code base}, or no such file exists.
     */
    public static Path resolveChild(Path base, String name) {
        String seg = sanitizeSegment(name);
        if (base == null || seg == null) return null;
        try {
            Path target = base.resolve(seg).normalize();
            if (!base.normalize().equals(target.getParent())
                    || !Files.isRegularFile(target)) return null;
            return target;
        } catch (RuntimeException e) {
            return null; // an unrepresentable path on this filesystem
        }
    }
}
