/*
 * Holds the platform-wide configuration as an immutable record: optional scalar settings, mail
 * server settings, several string-keyed maps and a list of embed hosts. Every construction path
 * ends in the compact canonical constructor, including the shorter convenience constructors and
 * each with method. That constructor replaces null collections with empty ones and strips null
 * entries. Readers get trimmed optional views of the text fields, and a change is made by copying
 * the record with one field replaced.
 */
package mx.raldaro.runway.platform;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public record PlatformSettings(
        String defaultSiteId,
        String passwordStrength,
        String nodeName,
        Boolean compressionEnabled,
        Boolean brotliEnabled,
        Boolean gzipEnabled,
        Smtp smtp,
        Map<String, String> settings,
        Map<String, Long> siteQuotas,
        List<EmbedHost> embedHosts,
        Map<String, String> logLevels,
        Map<String, Long> siteStorageCeilings) {

    /**
     * Built through the seven-argument constructor, so every collection component here ends up as
     * an empty immutable map or list rather than null.
     */
    public static final PlatformSettings EMPTY =
            new PlatformSettings(null, null, null, null, null, null, null);

    /**
     * Runs for every instance, so afterwards the collection components are never null and hold no
     * null keys, values or elements; the Boolean, String and Smtp components stay nullable.
     */
    public PlatformSettings {
        settings = present(settings);
        siteQuotas = present(siteQuotas);
        // Null hosts are dropped and Stream.toList yields a new unmodifiable list, so later edits
        // to the caller's list do not reach this record.
        embedHosts = embedHosts == null
                ? List.of()
                : embedHosts.stream().filter(Objects::nonNull).toList();
        logLevels = present(logLevels);
        siteStorageCeilings = present(siteStorageCeilings);
    }

    /**
     * Each shorter constructor passes null for the component it omits and delegates one step up,
     * so a missing trailing argument reaches the canonical constructor as null and becomes an
     * empty collection there.
     */
    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled,
                            Smtp smtp, Map<String, String> settings, Map<String, Long> siteQuotas,
                            List<EmbedHost> embedHosts, Map<String, String> logLevels) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, smtp, settings, siteQuotas, embedHosts, logLevels, null);
    }

    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled,
                            Smtp smtp, Map<String, String> settings, Map<String, Long> siteQuotas,
                            List<EmbedHost> embedHosts) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, smtp, settings, siteQuotas, embedHosts, null);
    }

    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled,
                            Smtp smtp, Map<String, String> settings, Map<String, Long> siteQuotas) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, smtp, settings, siteQuotas, null);
    }

    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled,
                            Smtp smtp, Map<String, String> settings) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, smtp, settings, null);
    }

    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled,
                            Smtp smtp) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, smtp, null, null);
    }

    public PlatformSettings(String defaultSiteId, String passwordStrength, String nodeName,
                            Boolean compressionEnabled, Boolean brotliEnabled, Boolean gzipEnabled) {
        this(defaultSiteId, passwordStrength, nodeName, compressionEnabled, brotliEnabled,
                gzipEnabled, null);
    }

    /**
     * Only the site and password strength are set; nodeName, the three flags and smtp stay null
     * and the collections become empty.
     */
    public PlatformSettings(String defaultSiteId, String passwordStrength) {
        this(defaultSiteId, passwordStrength, null, null, null, null, null);
    }

    // Drops null keys and values and returns an immutable, key-sorted copy.
    private static <V> Map<String, V> present(Map<String, V> map) {
        // A null map becomes an empty immutable map; entries with a null key or value are filtered
        // first, since TreeMap rejects null keys and Map.copyOf rejects null keys and values.
        if (map == null) {
            return Map.of();
        }
        TreeMap<String, V> kept = new TreeMap<>();
        map.forEach((key, value) -> {
            if (key != null && value != null) {
                kept.put(key, value);
            }
        });
        return Map.copyOf(kept);
    }

    /**
     * The same trimming applies to strength and node, so these accessors never return surrounding
     * whitespace or a blank string, while the raw component accessors still return the stored text
     * unchanged.
     */
    public Optional<String> defaultSite() {
        return trimmed(defaultSiteId);
    }

    public Optional<String> strength() {
        return trimmed(passwordStrength);
    }

    public Optional<String> node() {
        return trimmed(nodeName);
    }

    /**
     * Rebuilds through the canonical constructor, so the replaced value is normalized like any
     * other input; all other components, including the storage ceilings, carry over.
     */
    public PlatformSettings withDefaultSiteId(String id) {
        return new PlatformSettings(id, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, siteQuotas, embedHosts, logLevels,
                siteStorageCeilings);
    }

    public PlatformSettings withPasswordStrength(String strength) {
        return new PlatformSettings(defaultSiteId, strength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, siteQuotas, embedHosts, logLevels,
                siteStorageCeilings);
    }

    public PlatformSettings withSmtp(Smtp mail) {
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, mail, settings, siteQuotas, embedHosts, logLevels,
                siteStorageCeilings);
    }

    /**
     * A null or partly null map is cleaned by the compact constructor, so withSettings(null)
     * clears every setting.
     */
    public PlatformSettings withSettings(Map<String, String> newSettings) {
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, newSettings, siteQuotas, embedHosts, logLevels,
                siteStorageCeilings);
    }

    public PlatformSettings withLogLevels(Map<String, String> levels) {
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, siteQuotas, embedHosts, levels,
                siteStorageCeilings);
    }

    public PlatformSettings withEmbedHosts(List<EmbedHost> hosts) {
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, siteQuotas, hosts, logLevels,
                siteStorageCeilings);
    }

    /**
     * Copies the current quotas into a mutable TreeMap, then a null size removes the site's entry
     * and any other value sets it; for quotas {a=10}, withSiteQuota("b", 5) gives {a=10, b=5} and
     * withSiteQuota("a", null) gives an empty map. siteId must not be null, because TreeMap
     * rejects null keys on both put and remove.
     */
    public PlatformSettings withSiteQuota(String siteId, Long bytes) {
        TreeMap<String, Long> next = new TreeMap<>(siteQuotas);
        if (bytes == null) {
            next.remove(siteId);
        } else {
            next.put(siteId, bytes);
        }
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, next, embedHosts, logLevels,
                siteStorageCeilings);
    }

    /**
     * Same rules as withSiteQuota, applied to the storage ceilings map and leaving the quotas
     * untouched.
     */
    public PlatformSettings withSiteStorageCeiling(String siteId, Long bytes) {
        TreeMap<String, Long> next = new TreeMap<>(siteStorageCeilings);
        if (bytes == null) {
            next.remove(siteId);
        } else {
            next.put(siteId, bytes);
        }
        return new PlatformSettings(defaultSiteId, passwordStrength, nodeName, compressionEnabled,
                brotliEnabled, gzipEnabled, smtp, settings, siteQuotas, embedHosts, logLevels,
                next);
    }

    /**
     * Trims only the returned value: "  main " becomes "main", while null, "" and "   " all give
     * an empty Optional.
     */
    private static Optional<String> trimmed(String s) {
        return (s == null || s.isBlank()) ? Optional.empty() : Optional.of(s.trim());
    }

    /**
     * Each host's directives are copied with List.copyOf, which throws NullPointerException if any
     * directive is null; a null list becomes empty, and the other components are not checked.
     */
    public record EmbedHost(String id, String label, String source, List<String> directives) {
        public EmbedHost {
            directives = directives == null ? List.of() : List.copyOf(directives);
        }
    }

    /**
     * Mail server settings; the eight-argument constructor leaves authMethod and all OAuth fields
     * null, so such an instance never reports usesOAuth2.
     */
    public record Smtp(String host, Integer port, Boolean auth, String username,
                       String password, String from, Boolean starttls, Boolean ssl,
                       String authMethod, String oauthTokenUrl, String oauthClientId,
                       String oauthClientSecret, String oauthScope) {

        public static final String AUTH_PASSWORD = "password";
        public static final String AUTH_OAUTH2 = "oauth2";

        public Smtp(String host, Integer port, Boolean auth, String username,
                    String password, String from, Boolean starttls, Boolean ssl) {
            this(host, port, auth, username, password, from, starttls, ssl,
                    null, null, null, null, null);
        }

        /**
         * True only when both host and sender address are non-null and not blank; port,
         * credentials and TLS flags play no part in the check.
         */
        public boolean isConfigured() {
            return host != null && !host.isBlank() && from != null && !from.isBlank();
        }

        /**
         * A null auth counts as false, and authMethod must equal "oauth2" exactly, so case and
         * surrounding spaces matter.
         */
        public boolean usesOAuth2() {
            return Boolean.TRUE.equals(auth) && AUTH_OAUTH2.equals(authMethod);
        }

        // Secrets are reported only as present or absent.
        @Override
        public String toString() {
            return "Smtp[host=" + host + ", port=" + port + ", auth=" + auth
                    + ", authMethod=" + authMethod + ", username=" + username
                    + ", from=" + from + ", starttls=" + starttls + ", ssl=" + ssl
                    + ", password=" + (password == null || password.isBlank() ? "<none>" : "<set>")
                    + ", oauthTokenUrl=" + oauthTokenUrl
                    + ", oauthClientId=" + oauthClientId
                    + ", oauthClientSecret="
                    + (oauthClientSecret == null || oauthClientSecret.isBlank() ? "<none>" : "<set>")
                    + ", oauthScope=" + oauthScope + "]";
        }
    }
}
