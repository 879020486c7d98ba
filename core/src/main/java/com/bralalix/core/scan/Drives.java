package com.bralalix.core.scan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The roots and mounted volumes a user can pick as a source. */
public final class Drives {

    private Drives() {}

    public static List<File> list() {
        List<File> drives = new ArrayList<>(Arrays.asList(File.listRoots()));
        // macOS volumes and hand mounts sit right under their folder; desktop mounts under a user's.
        addMounts(drives, new File("/Volumes"), false);
        addMounts(drives, new File("/mnt"), false);
        addMounts(drives, new File("/media"), true);
        addMounts(drives, new File("/run/media"), true);
        return drives;
    }

    private static void addMounts(List<File> drives, File base, boolean perUser) {
        File[] children = base.listFiles(File::isDirectory);
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (perUser) {
                addMounts(drives, child, false);
            } else {
                drives.add(child);
            }
        }
    }
}
