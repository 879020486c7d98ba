/*
 * Checks Trash moving planned CleanupFolder entries into a folder trash or the system trash, the
 * reason code recorded for each skipped entry, and the static helpers fixedReason, liveReason and
 * CleanupItem.withoutTrashed. Plans are built from each file's size and modification time on disk.
 */
package com.bralalix.core.cleanup;

import static com.bralalix.core.Fixtures.write;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrashTest {

    @TempDir Path tmp;

    private static CleanupFolder planned(Path file) throws Exception {
        // Records the file's current size and modification time, so the plan matches the disk
        // unless the file changes.
        return new CleanupFolder(file, Files.size(file), Files.getLastModifiedTime(file).toMillis(), null, null);
    }

    @Test
    void movesIntoAFolderTrashAndGivesATakenNameAFreeOne() throws Exception {
        // The bin already holds chat.txt, so the moved file must get the free name "chat (2).txt"
        // and leave the older file intact.
        Path bin = tmp.resolve("bin");
        write(bin.resolve("chat.txt"), "older");
        Path file = write(tmp.resolve("src/chat.txt"), "hello");
        List<String> status = new ArrayList<>();
        Trash.Outcome outcome = new Trash(new Trash.Folder(bin))
                .moveToTrash(List.of(planned(tmp.resolve("src/../src/chat.txt"))), tmp.resolve("lib"), status::add, () -> false);
        assertEquals(List.of(file.toAbsolutePath().normalize()), outcome.moved());
        assertEquals(5, outcome.freedBytes());
        assertEquals("hello", Files.readString(bin.resolve("chat (2).txt")));
        assertEquals("older", Files.readString(bin.resolve("chat.txt")));
        assertEquals(List.of(file.toAbsolutePath().normalize().toString()), status);
    }

    @Test
    void eachSkipSaysWhy() throws Exception {
        Path lib = tmp.resolve("lib");
        Path inLib = write(lib.resolve("a.txt"), "a");
        Path changed = write(tmp.resolve("b.txt"), "b");
        // Size 99 and time -1 differ from the one-byte file on disk, so the plan no longer
        // matches.
        CleanupFolder changedPlan = new CleanupFolder(changed, 99, -1, null, null);
        Path trashed = write(tmp.resolve(".Trash-1000/files/c.txt"), "c");
        Path cantMove = write(tmp.resolve("d.txt"), "d");
        Path blocked = write(tmp.resolve("blocked"), "a file where the trash folder should be");
        List<CleanupFolder> plan = List.of(new CleanupFolder(tmp.resolve("gone.txt"), 1, 1, null, null),
                planned(inLib), changedPlan, planned(trashed));

        Trash.Outcome outcome = new Trash(new Trash.Folder(tmp.resolve("bin"))).moveToTrash(plan, lib, s -> {}, () -> false);
        assertEquals(List.of("gone", "inLibrary", "changed", "inTrash"),
                outcome.skipped().stream().map(Trash.Skip::reason).toList());
        assertTrue(outcome.moved().isEmpty());

        // blocked is a regular file, so a trash folder cannot be created below it. The move fails
        // and the source stays.
        Trash.Outcome failed = new Trash(new Trash.Folder(blocked.resolve("sub")))
                .moveToTrash(List.of(planned(cantMove)), lib, s -> {}, () -> false);
        assertEquals("failed", failed.skipped().get(0).reason());
        assertTrue(Files.exists(cantMove));

        Trash.Outcome stopped = new Trash(new Trash.Folder(tmp.resolve("bin")))
                .moveToTrash(List.of(planned(cantMove)), lib, s -> {}, () -> true);
        assertTrue(stopped.moved().isEmpty() && stopped.skipped().isEmpty());

        assertEquals("gone", Trash.system().liveReason(tmp.resolve("gone.txt")));
        assertNull(Trash.system().liveReason(cantMove));
        // fixedReason judges the path alone. The freedesktop Trash under .local/share and a
        // $RECYCLE.BIN folder count as trash, but a folder merely named Trash does not.
        assertEquals("inTrash", Trash.fixedReason(Path.of("/home/u/.local/share/Trash/files/x")));
        assertEquals("inTrash", Trash.fixedReason(Path.of("/mnt/c/$RECYCLE.BIN/x")));
        assertNull(Trash.fixedReason(Path.of("/home/u/Trash/x")));
        assertEquals(List.of(new CleanupItem(cantMove, "k")),
                CleanupItem.withoutTrashed(List.of(new CleanupItem(trashed, "k"), new CleanupItem(cantMove, "k"))));
    }

    @Test
    void theSystemTrashOnLinuxIsTheFreedesktopOne() throws Exception {
        // Needs XDG_DATA_HOME to be set, because Path.of throws on null. The next check keeps the
        // test out of the user's real trash under ~/.local.
        Path xdg = Path.of(System.getenv("XDG_DATA_HOME"));
        assertFalse(xdg.startsWith(Path.of(System.getProperty("user.home"), ".local")), "a test setting");
        // A name of its own, so entries left by an earlier run in the same folder cannot clash.
        Path file = write(tmp.resolve("my chat " + tmp.getFileName() + ".txt"), "x");
        Trash.Outcome outcome = Trash.system().moveToTrash(List.of(planned(file)), null, s -> {}, () -> false);
        assertEquals(1, outcome.moved().size());
        String name = file.getFileName().toString();
        assertTrue(Files.exists(xdg.resolve("Trash/files/" + name)));
        String info = Files.readString(xdg.resolve("Trash/info/" + name + ".trashinfo"));
        // The trashinfo file records the path in URI-encoded form, so the spaces in the name
        // appear as %20.
        assertTrue(info.startsWith("[Trash Info]\nPath=" + file.toUri().getRawPath() + "\nDeletionDate="), info);
        assertTrue(info.contains("my%20chat%20"));
    }
}
