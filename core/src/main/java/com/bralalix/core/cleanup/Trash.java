package com.bralalix.core.cleanup;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Moves the sources that the archive fully holds to the trash: the platform's own, or a plain
 * folder. Every reason a file is not moved is a key suffix: {@code free.skip.<reason>}.
 */
public final class Trash {

    /** A trash that is a plain folder. */
    public record Folder(Path dir) {}

    /** What a move did: the moved paths (absolute, normalised), the skipped ones and the bytes freed. */
    public record Outcome(List<Path> moved, List<Skip> skipped, long freedBytes) {}

    /** A file that was not moved, and why. */
    public record Skip(Path path, String reason) {}

    /** The folder trash, or null for the platform's own. */
    private final Folder folder;

    public Trash(Folder folder) {
        this.folder = folder;
    }

    /** The platform's own trash. */
    public static Trash system() {
        return new Trash(null);
    }

    /** True on Windows, where the trash is called the Recycle Bin. */
    public static boolean usesRecycleBin() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Moves each item, stopping between items when {@code stop} says so. */
    public Outcome moveToTrash(List<CleanupFolder> items, Path library, Consumer<String> status,
                               BooleanSupplier stop) {
        Path lib = library == null ? null : library.toAbsolutePath().normalize();
        List<Path> moved = new ArrayList<>();
        List<Skip> skipped = new ArrayList<>();
        long freed = 0;
        for (CleanupFolder item : items) {
            if (stop.getAsBoolean()) {
                break;
            }
            Path path = item.path().toAbsolutePath().normalize();
            status.accept(path.toString());
            String reason = liveReason(path);
            if (reason == null && lib != null && path.startsWith(lib)) {
                reason = "inLibrary";
            }
            if (reason == null) {
                reason = fixedReason(path);
            }
            long size = -1;
            if (reason == null) {
                try {
                    size = Files.size(path);
                    if (item.size() >= 0 && size != item.size() || item.modified() >= 0
                            && Files.getLastModifiedTime(path).toMillis() != item.modified()) {
                        reason = "changed";
                    }
                } catch (IOException e) {
                    reason = "failed";
                }
            }
            if (reason == null) {
                try {
                    move(path);
                } catch (IOException | RuntimeException e) {
                    reason = "failed";
                }
            }
            if (reason == null) {
                moved.add(path);
                freed += size;
            } else {
                skipped.add(new Skip(path, reason));
            }
        }
        return new Outcome(moved, skipped, freed);
    }

    /** What stops a move now: the file is gone, or its folder may not be written; null if nothing. */
    public String liveReason(Path path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return "gone";
        }
        Path parent = path.toAbsolutePath().getParent();
        return parent != null && !Files.isWritable(parent) ? "readOnly" : null;
    }

    /** What the path alone says: it lies in a trash or recycle-bin folder; null if it doesn't. */
    public static String fixedReason(Path path) {
        Path previous = null;
        for (Path part : path.toAbsolutePath().normalize()) {
            String name = part.toString().toLowerCase(Locale.ROOT);
            if (name.equals(".trash") || name.equals(".trashes") || name.startsWith(".trash-")
                    || name.equals("$recycle.bin") || name.equals("recycler")
                    || name.equals("trash") && previous != null && previous.toString().equals("share")) {
                return "inTrash";
            }
            previous = part;
        }
        return null;
    }

    private void move(Path path) throws IOException {
        if (folder != null) {
            Files.createDirectories(folder.dir());
            Files.move(path, folder.dir().resolve(freeName(path.getFileName().toString(),
                    name -> Files.exists(folder.dir().resolve(name), LinkOption.NOFOLLOW_LINKS))));
            return;
        }
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MOVE_TO_TRASH)) {
            if (!Desktop.getDesktop().moveToTrash(path.toFile())) {
                throw new IOException("not moved to the trash: " + path);
            }
            return;
        }
        moveToFreedesktopTrash(path);
    }

    /** The freedesktop.org trash: the file goes to {@code files/}, its entry to {@code info/}. */
    private static void moveToFreedesktopTrash(Path path) throws IOException {
        String dataHome = System.getenv("XDG_DATA_HOME");
        Path trash = (dataHome == null || dataHome.isBlank()
                ? Path.of(System.getProperty("user.home"), ".local", "share") : Path.of(dataHome)).resolve("Trash");
        Path files = Files.createDirectories(trash.resolve("files"));
        Path info = Files.createDirectories(trash.resolve("info"));
        String name = freeName(path.getFileName().toString(), n -> Files.exists(files.resolve(n),
                LinkOption.NOFOLLOW_LINKS) || Files.exists(info.resolve(n + ".trashinfo")));
        Path entry = info.resolve(name + ".trashinfo");
        String location = path.toUri().getRawPath();
        Files.writeString(entry, "[Trash Info]\nPath=" + location + "\nDeletionDate="
                + LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        try {
            Files.move(path, files.resolve(name));
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(entry);
            throw e;
        }
    }

    /** The name itself, or "name (2).ext", "name (3).ext"… until one is not taken. */
    public static String freeName(String name, Predicate<String> taken) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 2; taken.test(candidate); n++) {
            candidate = stem + " (" + n + ")" + ext;
        }
        return candidate;
    }
}
