/*
 * Holds the compression settings that the binder fills from configuration: a top-level switch, a
 * size cap, a type list and one nested group for each encoding. The class only stores values and
 * applies no ranges or checks.
 */
package mx.raldaro.runway.web;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Response compression defaults, bound from {@code runway.compression.*} (see {@link CompressionFilter}).
 *
 * <p>The three on/off switches are the defaults the Platform settings page may override; the mime
 * types, minimum sizes, brotli quality and buffer cap are read from here only.
 */
@ConfigurationProperties("runway.compression")
public class RunwayCompressionProperties {

    /** Whether responses are compressed at all. */
    private boolean enabled = true;

    /** Bodies larger than this many bytes go out uncompressed. */
    private long maxBufferBytes = 4L * 1024 * 1024;

    /** Content types (without parameters) that are compressed. */
    private List<String> mimeTypes = new ArrayList<>(List.of(
            "text/html", "text/css", "text/plain", "text/xml", "text/javascript", "text/csv",
            "application/javascript", "application/json", "application/xml", "application/manifest+json",
            "application/rss+xml", "application/atom+xml", "image/svg+xml"));

    /**
     * Final, so configuration can change the nested values but never swap the object itself.
     */
    @NestedConfigurationProperty
    private final Gzip gzip = new Gzip();

    @NestedConfigurationProperty
    private final Brotli brotli = new Brotli();

    /**
     * The three enabled flags all start true, so with no configuration every encoding is allowed.
     */
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /**
     * The default is 4 × 1024 × 1024 = 4194304 bytes, computed as a long.
     */
    public long getMaxBufferBytes() { return maxBufferBytes; }
    public void setMaxBufferBytes(long maxBufferBytes) { this.maxBufferBytes = maxBufferBytes; }

    /**
     * The default list is a mutable ArrayList, and a bound value replaces it through the setter
     * instead of adding to it.
     */
    public List<String> getMimeTypes() { return mimeTypes; }
    public void setMimeTypes(List<String> mimeTypes) { this.mimeTypes = mimeTypes; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Gzip getGzip() { return gzip; }

    /** There is no setter; the binder fills this nested object in place through the getter. */
    public Brotli getBrotli() { return brotli; }

    /**
     * Has the same switch and size threshold as Brotli but no quality setting; both default to on
     * and 1024 bytes.
     */
    public static class Gzip {
        private boolean enabled = true;

        /** Smaller bodies are sent as they are. */
        private int minSize = 1024;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public int getMinSize() { return minSize; }
        public void setMinSize(int minSize) { this.minSize = minSize; }
    }

    /**
     * Adds a quality level to the same switch and threshold. A configured quality is stored as
     * given, with no clamping here.
     */
    public static class Brotli {
        private boolean enabled = true;

        /** Smaller bodies are sent as they are. */
        private int minSize = 1024;

        /** Encoder quality, 0 (fastest) to 11 (smallest). */
        private int quality = 5;

        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }

        public int getMinSize() { return minSize; }
        public void setMinSize(int minSize) { this.minSize = minSize; }

        public int getQuality() { return quality; }
        public void setQuality(int quality) { this.quality = quality; }
    }
}
