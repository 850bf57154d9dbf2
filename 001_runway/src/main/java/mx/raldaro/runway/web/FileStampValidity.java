package mx.raldaro.runway.web;

import java.nio.file.Path;

import mx.raldaro.runway.storage.FileStamp;

import org.thymeleaf.cache.ICacheEntryValidity;

/**
 * A template cache entry stays valid while its two files, the {@code .html} body and its {@code .th.xml} decoupled
 * logic sibling, are unchanged as tracked by {@link FileStamp}.
 */
public final class FileStampValidity implements ICacheEntryValidity {

    private static final String HTML = ".html";

    /** Suffix of the decoupled template logic file. */
    private static final String DECOUPLED = ".th.xml";

    private final FileStamp stamp;

    private FileStampValidity(FileStamp stamp) {
        this.stamp = stamp;
    }

    /** The validity for the template whose body is {@code htmlFile}, decoupled logic as its sibling. */
    public static FileStampValidity forTemplate(Path htmlFile) {
        String name = htmlFile.getFileName().toString();
        // "home.html" gives the stem "home", whose sibling is "home.th.xml". A name without
        // ".html" is used whole, so "home" also gives "home.th.xml".
        String stem = name.endsWith(HTML) ? name.substring(0, name.length() - HTML.length()) : name;
        return new FileStampValidity(
                FileStamp.of(htmlFile, htmlFile.resolveSibling(stem + DECOUPLED)));
    }

    @Override
    public boolean isCacheable() {
        // Entries are always cacheable; staleness is decided only by isCacheStillValid.
        return true;
    }

    @Override
    public boolean isCacheStillValid() {
        // A change to either stamped file, the body or the decoupled logic, invalidates the entry.
        return stamp.isCurrent();
    }
}
