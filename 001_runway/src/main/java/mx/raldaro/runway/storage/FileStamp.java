package mx.raldaro.runway.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.List;

/**
 * A snapshot of what a set of paths looked like on disk: for each, whether it existed and, if
 * so, its kind, size, modification time and file key. {@link #isCurrent()} re-reads the paths
 * and reports whether they still look the same, so a cached value derived from the files can
 * be checked cheaply before it is served.
 *
 * <p>Absent paths are part of the snapshot: a file appearing where none was makes the stamp
 * stale, just as an edit or a removal does. A folder's stamp changes when entries are added
 * to it or removed from it, since that changes the folder's modification time.
 */
public final class FileStamp {

    /** One path's attributes; a null modification time stands for an absent path. */
    private record Entry(Path path, boolean directory, long size, FileTime modified, Object fileKey) {

        static Entry of(Path path) {
            try {
                BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
                return new Entry(path, attrs.isDirectory(), attrs.size(), attrs.lastModifiedTime(),
                        attrs.fileKey());
            } catch (IOException absent) {
                // Missing or unreadable: both count as "not there".
                return new Entry(path, false, -1L, null, null);
            }
        }
    }

    private final List<Entry> entries;

    private FileStamp(List<Entry> entries) {
        this.entries = entries;
    }

    /** Stamps the given paths (files, folders or absent paths; none at all is fine). */
    public static FileStamp of(Path... files) {
        return new FileStamp(Arrays.stream(files).map(Entry::of).toList());
    }

    /** True while every stamped path still has the attributes it had when stamped. */
    public boolean isCurrent() {
        for (Entry entry : entries) {
            if (!entry.equals(Entry.of(entry.path()))) {
                return false;
            }
        }
        return true;
    }
}
