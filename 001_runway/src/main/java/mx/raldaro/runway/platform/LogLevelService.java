package mx.raldaro.runway.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggerConfiguration;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Reads, stores and applies the operator console's <em>logging</em> configuration: the level of any
 * logger in this process, through the {@link LoggingSystem}.
 *
 * <p>The stored form is {@code logger -> level} in {@link PlatformSettingsStore}. A logger whose
 * {@code logging.level} is set in the host's own configuration is reported as locked and never
 * overridden here. Stored levels are re-applied once the application is ready.
 */
@Service
public class LogLevelService {

    private static final Logger log = LoggerFactory.getLogger(LogLevelService.class);

    /**
     * The logger families shown on the page before anything else. Any logger with a stored level is
     * shown too, and any valid name can be set.
     */
    public static final List<String> COMMON = List.of(
            "mx.raldaro.runway",
            "runway.access",
            "runway.protect",
            "mx.raldaro.runway.web",
            "mx.raldaro.runway.security",
            "mx.raldaro.runway.plugin",
            "mx.raldaro.runway.backup",
            "mx.raldaro.runway.cluster",
            "mx.raldaro",
            "org.springframework.security",
            "org.springframework.web",
            "org.eclipse.jetty",
            "com.hazelcast",
            "ROOT");

    /** Only the levels the logging system itself understands. */
    public static final List<String> LEVELS =
            List.of("OFF", "ERROR", "WARN", "INFO", "DEBUG", "TRACE");

    /**
     * A logger name as Java spells one, or {@code ROOT} for the root logger: identifiers joined by
     * dots, nothing else.
     */
    private static final Pattern NAME =
            Pattern.compile("ROOT|[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");

    /** Longest logger name accepted. */
    private static final int MAX_NAME = 200;

    private final LoggingSystem logging;
    private final PlatformSettingsStore platform;
    private final HostSettings host;
    private final Environment environment;

    public LogLevelService(LoggingSystem logging, PlatformSettingsStore platform, HostSettings host,
                           Environment environment) {
        this.logging = logging;
        this.platform = platform;
        this.host = host;
        this.environment = environment;
    }

    /**
     * One logger as the page shows it.
     *
     * @param name      the logger's name ({@code ROOT} for the root logger)
     * @param effective the level it logs at now; empty when the logging system reports none
     * @param chosen    the level the console stored, or {@code null}
     * @param lockedBy  where the host's configuration sets this logger's level, or {@code null} when
     *                  it does not
     */
    public record Row(String name, String effective, String chosen, String lockedBy) {
        /** {@code true} when this logger is one of the known families shown first. */
        public boolean described() {
            // Exact match, so a stored "root" spelling is not one of the described families.
            return COMMON.contains(name);
        }
    }

    /** A write that was refused, with a stable {@linkplain #code() code} for message localisation. */
    public static final class Invalid extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        private final String code;

        public Invalid(String code, String message) {
            super(message);
            this.code = code;
        }

        /** The message key of the failure. */
        public String code() {
            return code;
        }
    }

    /**
     * Every logger the page should offer: the known families first, then the other stored ones in
     * sorted order. A name appears once.
     */
    public List<Row> rows() {
        Map<String, String> stored = platform.get().logLevels();
        List<String> names = new ArrayList<>(COMMON);
        // Stored names outside COMMON follow in sorted order, so each name appears once.
        stored.keySet().stream().filter(n -> !names.contains(n)).sorted().forEach(names::add);
        List<Row> out = new ArrayList<>();
        for (String name : names) {
            LoggerConfiguration config = logging.getLoggerConfiguration(name);
            // A logger the logging system does not know gives no configuration and shows an empty
            // level.
            String effective = config != null && config.getEffectiveLevel() != null
                    ? config.getEffectiveLevel().name() : "";
            out.add(new Row(name, effective, stored.get(name), hostOrigin(name).orElse(null)));
        }
        return out;
    }

    /**
     * Set one logger's level. {@code level} blank or absent clears the stored level, returning the
     * logger to its configured or inherited level.
     *
     * <p>The level is applied first and then stored; if storing fails, the previous level is put back
     * and the failure rethrown.
     *
     * @throws Invalid when the name is not a logger name, the host sets the logger, or the level is
     *         not one of {@link #LEVELS}
     */
    public synchronized void set(String name, String level) {
        String typed = name == null ? "" : name.strip();
        // Length is checked before the pattern, which bounds the match. "root" in any case passes
        // as an identifier.
        if (typed.length() > MAX_NAME || !NAME.matcher(typed).matches()) {
            throw new Invalid("badName", "not a logger name: " + name);
        }
        // Any spelling of root maps to the logging system's root name, so it is stored and
        // lock-checked under one key.
        String target = "ROOT".equalsIgnoreCase(typed) ? LoggingSystem.ROOT_LOGGER_NAME : typed;
        // A logger the host's configuration sets is never overridden here.
        var lockedBy = hostOrigin(target);
        if (lockedBy.isPresent()) {
            throw new Invalid("locked", target + " is set on the server in " + lockedBy.get());
        }
        // Levels are case-insensitive: " debug " becomes DEBUG. Blank means clear.
        String chosen = level == null || level.isBlank() ? null : level.strip().toUpperCase(Locale.ROOT);
        if (chosen != null && !LEVELS.contains(chosen)) {
            throw new Invalid("badLevel", "not a log level: " + level);
        }
        // Remember the stored level so a failed write can be put back.
        String previous = storedLevel(platform.get().logLevels(), target);
        // Applied before storing, so a level the logging system rejects never reaches the store.
        apply(target, chosen);
        try {
            platform.update(on -> {
                // A TreeMap keeps the stored logger names sorted.
                Map<String, String> next = new TreeMap<>(on.logLevels());
                // Drop every spelling of the same logger, so "root" and "ROOT" never coexist.
                next.keySet().removeIf(key -> sameLogger(key, target));
                if (chosen != null) {
                    next.put(target, chosen);
                }
                return on.withLogLevels(next);
            });
        } catch (RuntimeException notStored) {
            // Not saved, so it must not stay live either: restore, then rethrow.
            apply(target, previous);
            throw notStored;
        }
    }

    /** The recognised level stored for {@code target}, under any spelling of its name, or {@code null}. */
    private static String storedLevel(Map<String, String> stored, String target) {
        // An unrecognised stored level is passed over as if nothing were stored.
        return stored.entrySet().stream()
                .filter(e -> sameLogger(e.getKey(), target))
                .map(Map.Entry::getValue)
                .filter(LEVELS::contains)
                .findFirst().orElse(null);
    }

    /**
     * Whether a stored key names the same logger as {@code target}. Only the root logger's name is
     * matched ignoring case; other logger names are case-sensitive.
     */
    private static boolean sameLogger(String key, String target) {
        return LoggingSystem.ROOT_LOGGER_NAME.equals(target)
                ? LoggingSystem.ROOT_LOGGER_NAME.equalsIgnoreCase(key)
                : target.equals(key);
    }

    /**
     * Re-apply every stored, recognised level unless the host sets that logger. A differently cased
     * spelling of {@code ROOT} is skipped when {@code ROOT} itself is stored.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void applyStored() {
        Map<String, String> applied = new LinkedHashMap<>();
        Map<String, String> stored = platform.get().logLevels();
        platform.get().logLevels().forEach((name, level) -> {
            // Null, unrecognised and host-locked entries are skipped, so a bad stored value never
            // reaches LogLevel.valueOf.
            if (level != null && hostOrigin(name).isEmpty() && LEVELS.contains(level)) {
                // A stored "root" or "Root" yields to a stored ROOT, whatever the iteration order.
                if (!ROOT_NAME.equals(name) && ROOT_NAME.equalsIgnoreCase(name) && stored.containsKey(ROOT_NAME)) {
                    return;
                }
                apply(name, level);
                applied.put(name, level);
            }
        });
        if (!applied.isEmpty()) {
            log.info("applied log levels set in the console: {}", applied);
        }
    }

    /**
     * Apply one level to the logging system. {@code null} means the configured level, which for an
     * ordinary logger without one is inheritance; root always gets a level.
     */
    private void apply(String name, String level) {
        // Callers pass only null or a member of LEVELS, all of which are LogLevel constants, so
        // valueOf does not throw here.
        var target = level != null ? LogLevel.valueOf(level) : configured(name);
        boolean root = ROOT_NAME.equalsIgnoreCase(name);
        // configured treats only the exact spelling ROOT as root, so "root" can come back null.
        // This second lookup gives root its configured level or ROOT_DEFAULT.
        if (root && target == null) {
            target = configured(ROOT_NAME);
        }
        // For a non-root logger a null level clears its own level, so it inherits again.
        logging.setLogLevel(root ? LoggingSystem.ROOT_LOGGER_NAME : name, target);
    }

    /**
     * The level {@code logging.level.<name>} configures, or {@code null} when none is set or it is not
     * a level; for root, {@link #ROOT_DEFAULT} in that case.
     */
    LogLevel configured(String name) {
        boolean root = ROOT_NAME.equals(name);
        // The root level is read from logging.level.root, lowercase, whatever spelling the caller
        // used.
        String value = environment.getProperty("logging.level." + (root ? "root" : name));
        LogLevel parsed = null;
        if (value != null && !value.isBlank()) {
            try {
                // Parsing ignores case, and a word that is not a level counts as unset.
                parsed = LogLevel.valueOf(value.strip().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                parsed = null;
            }
        }
        return parsed == null && root ? ROOT_DEFAULT : parsed;
    }

    /** The root level used when configuration sets none. */
    static final LogLevel ROOT_DEFAULT = LogLevel.INFO;

    private static final String ROOT_NAME = "ROOT";

    private Optional<String> hostOrigin(String name) {
        return host.origin("logging.level." + name);
    }
}
