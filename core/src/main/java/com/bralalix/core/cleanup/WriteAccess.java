package com.bralalix.core.cleanup;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Checks that this program can actually write where it is about to write,
 * and decides what a failed write means.
 */
public final class WriteAccess {

    /**
     * 1,048,576 bytes. Usable space below this counts as a full disk.
     */
    private static final long ONE_MEBIBYTE = 1024L * 1024;

    /** Paths longer than this are refused. */
    static final int MAX_PATH_LENGTH = 200;

    /** Names longer than this, likewise. */
    static final int MAX_NAME_LENGTH = 120;

    /** Why a folder was refused. */
    public enum Problem {
        PROTECTED,
        NOT_A_FOLDER,
        READ_ONLY,
        NO_DRIVE,
        NO_PERMISSION,
        FULL,
        TOO_LONG,
        OTHER
    }

    /** What was refused, plus an English explanation. */
    public record Failure(Problem kind, Path path, String message) {}

    private WriteAccess() {}

    /** Why the folder cannot be written, or null when it can. */
    public static Failure check(Path folder) {
        // The path is made absolute so that its root and ancestors can be walked.
        Path f = folder.toAbsolutePath();
        // Refusals that need no write come first, so no folders are created for a path that cannot
        // work.
        Failure fast = precheck(f);
        if (fast != null) return fast;
        try {
            // This creates any missing folders as a side effect. Only an actual file creation
            // proves the folder is writable. createTempFile picks a fresh name, so the probe never
            // replaces an existing file.
            Files.createDirectories(f);
            Path probe = Files.createTempFile(f, ".attic-write-test", ".tmp");
            Files.delete(probe);
            return null;
        } catch (Exception e) {
            // The ancestor is looked up again because createDirectories may have made part of the
            // path before failing.
            return classify(f, existingAncestor(f), e);
        }
    }

    /**
     * The same question, asked a level up: probes the deepest existing part
     * of the path without creating the missing ones. Null when writable.
     */
    public static Failure checkParent(Path child) {
        Path f = child.toAbsolutePath();
        Failure fast = precheck(f);
        if (fast != null) return fast;
        Path parent = existingAncestor(f);
        // When no part of the path exists, there is nothing to probe, and the path counts as
        // writable.
        if (parent == null) return null;
        try {
            Path probe = Files.createTempFile(parent, ".attic-write-test", ".tmp");
            Files.delete(probe);
            return null;
        } catch (Exception e) {
            return classify(f, parent, e);
        }
    }

    /** The English form of {@link #check}, or null when writable. */
    public static String message(Path folder) {
        Failure f = check(folder);
        return f == null ? null : f.message();
    }

    /** The English form of {@link #checkParent}. */
    public static String messageParent(Path child) {
        Failure f = checkParent(child);
        return f == null ? null : f.message();
    }

    /** True when {@link #checkParent} finds a problem. */
    public static boolean isBlocked(Path child) {
        return checkParent(child) != null;
    }

    /** The answers that need no write: paths that cannot live. */
    private static Failure precheck(Path path) {
        int longest = 0;
        // Iterating a Path yields its names without the root, so longest is the longest single
        // name.
        for (Path part : path) longest = Math.max(longest, part.toString().length());
        // For example, a 201-character path is refused even if every name is short. A
        // 121-character name is refused even in a short path.
        if (path.toString().length() > MAX_PATH_LENGTH || longest > MAX_NAME_LENGTH) {
            return new Failure(
                    Problem.TOO_LONG,
                    path,
                    "path too long: " + path.toString().length() + " characters, longest name " + longest);
        }
        Path root = path.getRoot();
        if (root != null && !Files.exists(root)) {
            // The failure names the missing root, not the whole path.
            return new Failure(Problem.NO_DRIVE, root, "no such drive: " + root);
        }
        Path ancestor = existingAncestor(path);
        // A file sitting where a folder of the path should be.
        if (ancestor != null && !Files.isDirectory(ancestor)) {
            return new Failure(Problem.NOT_A_FOLDER, ancestor, "not a folder: " + ancestor);
        }
        if (ancestor == null) return null;
        try {
            FileStore store = Files.getFileStore(ancestor);
            if (store.isReadOnly()) {
                // The store is read from the deepest existing part, since the missing parts have
                // none yet.
                return new Failure(Problem.READ_ONLY, path, "read-only drive: " + store);
            }
        } catch (IOException | RuntimeException ignored) {
            // Could not read the store; a write attempt will decide.
        }
        return null;
    }

    /** The deepest part of a path that exists, or null when none does. */
    private static Path existingAncestor(Path path) {
        Path ancestor;
        // Walks upward until something exists; the loop body is empty.
        for (ancestor = path; ancestor != null && !Files.exists(ancestor); ancestor = ancestor.getParent()) {}
        return ancestor;
    }

    /** What a failed write means. */
    static Failure classify(Path folder, Path existingAncestor, Exception e) {
        // toString keeps the exception class along with its message.
        String detail = e.toString();
        // These exceptions mean a file stands where a folder was expected. The folder itself is
        // blamed unless the ancestor is the file.
        if (e instanceof FileAlreadyExistsException
                || e instanceof NotDirectoryException) {
            Path thing = existingAncestor == null || Files.isDirectory(existingAncestor)
                    ? folder : existingAncestor;
            return new Failure(Problem.NOT_A_FOLDER, thing, detail);
        }
        if (existingAncestor != null && !Files.isDirectory(existingAncestor)) {
            return new Failure(Problem.NOT_A_FOLDER, existingAncestor, detail);
        }
        // This is tested before the permission checks, so a full disk wins over access denied.
        // Space is measured on the existing ancestor's store.
        if (isFullError(existingAncestor, e)) {
            return new Failure(Problem.FULL, folder, detail);
        }
        // On Windows, a known user folder is PROTECTED whatever the exception. So is a
        // missing-file error beneath an existing folder. Both are tested before
        // AccessDeniedException.
        if (isWindows()
                && (isProtectedFolder(folder)
                        || e instanceof NoSuchFileException
                                && existingAncestor != null
                                && Files.isDirectory(existingAncestor))) {
            return new Failure(Problem.PROTECTED, folder, detail);
        }
        if (e instanceof AccessDeniedException) {
            return new Failure(Problem.NO_PERMISSION, folder, detail);
        }
        return new Failure(Problem.OTHER, folder, detail);
    }

    /** A full disk: by the error's text, or by less than 1 MiB usable space left. */
    private static boolean isFullError(Path folder, Exception e) {
        // A null message becomes "null", which matches none of the phrases.
        String text = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (text.contains("not enough space")
                || text.contains("no space left")
                || text.contains("disk full")) {
            return true;
        }
        try {
            return folder != null && Files.getFileStore(folder).getUsableSpace() < ONE_MEBIBYTE;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Whether the folder is one of the known user folders in the home folder,
     * or in a OneDrive folder there, or inside one of them.
     */
    static boolean isProtectedFolder(Path folder) {
        Path home = Path.of(System.getProperty("user.home")).toAbsolutePath();
        List<String> known = List.of("Documents", "Pictures", "Desktop", "Music", "Videos", "Favorites");
        // Normalizing keeps ".." segments from stepping out of a known folder unnoticed.
        Path subject = folder.toAbsolutePath().normalize();
        for (String name : known) {
            if (isSameOrInside(subject, home.resolve(name))) return true;
        }
        try (Stream<Path> entries = Files.list(home)) {
            // The same folders under each OneDrive folder in the home folder.
            for (Path base : entries.filter(p -> p.getFileName().toString().startsWith("OneDrive")).toList()) {
                for (String name : known) {
                    if (isSameOrInside(subject, base.resolve(name))) return true;
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Cannot enumerate home: not counted as protected.
        }
        return false;
    }

    private static boolean isSameOrInside(Path folder, Path known) {
        // The comparison ignores case on both sides.
        String f = folder.toString().toLowerCase(Locale.ROOT);
        String k = known.normalize().toString().toLowerCase(Locale.ROOT);
        // Appending the separator keeps "Documents2" from counting as inside "Documents". A root
        // such as "C:\" already ends with one.
        return f.equals(k) || f.startsWith(k.endsWith(File.separator) ? k : k + File.separator);
    }
}
