package mx.raldaro.runway.platform;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.plugin.PluginSettingDef;
import mx.raldaro.runway.plugin.PluginSettingsService;
import mx.raldaro.runway.plugin.SettingType;
import mx.raldaro.runway.plugin.SettingValidationException;
import mx.raldaro.runway.web.CidrSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.bind.BindException;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.convert.DurationStyle;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.unit.DataSize;

/**
 * Owns the operator console's kernel configuration screens: renders each setting, reports which ones
 * the host's own configuration sets, and validates and stores what the console saves into
 * {@link PlatformSettingsStore}. A saved value applies on the next start.
 *
 * <p>A setting the host sets is never overwritten by a save here. The typed surface is the shared
 * {@link PluginSettingDef}; coercion is {@link SettingType}'s, and secrets are encrypted with the
 * {@link SecretCipher}.
 */
@Service
public class KernelSettingsService {

    private static final Logger log = LoggerFactory.getLogger(KernelSettingsService.class);

    private final PlatformSettingsStore platform;
    private final HostSettings host;
    private final Environment environment;
    private final SecretCipher cipher;

    /** The console's stored settings at start-up, so a later save shows as pending until a restart. */
    private final Map<String, String> atStartup;

    /**
     * @param platform    the shared store
     * @param host        the server's configuration, for which settings it owns
     * @param environment the server's bound configuration, read for the live value of a setting
     * @param cipher      encrypts a stored secret and decrypts it for comparison with the host's value
     */
    public KernelSettingsService(PlatformSettingsStore platform, HostSettings host,
            Environment environment, SecretCipher cipher) {
        this.platform = platform;
        this.host = host;
        this.environment = environment;
        this.cipher = cipher;
        // Snapshot taken once, when the service is built. pendingKeys compares the current stored
        // map against it, so a value saved and then saved back to its start-up value stops showing
        // as pending.
        this.atStartup = Map.copyOf(platform.get().settings());
    }

    /**
     * The screen rendered: each setting with the host's value when the host sets it, else the stored
     * value, else the default. A secret never fills its field.
     */
    public List<PluginSettingsService.RenderedSetting> render(String screen) {
        Map<String, String> stored = platform.get().settings();
        List<PluginSettingsService.RenderedSetting> out = new ArrayList<>();
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            boolean secret = SettingType.of(def.type()) == SettingType.SECRET;
            // Only a setting the host sets takes its live value. Otherwise the field shows the
            // stored value, even when the environment resolves the key.
            String hostValue = host.setOnHost(def.key()) ? live(def.key()) : null;
            String value = hostValue != null ? hostValue : stored.get(def.key());
            if (secret) {
                // A secret's field is always empty. The flag only says whether a non-blank value
                // exists, either from the host or stored.
                out.add(new PluginSettingsService.RenderedSetting(def, "", value != null && !value.isBlank()));
            } else {
                // When there is no host, stored or default value, the field text is null.
                out.add(new PluginSettingsService.RenderedSetting(def, value != null ? value : text(def.defaultValue()),
                        false));
            }
        }
        return out;
    }

    /** The key -&gt; origin of every setting on this screen that the host's own configuration sets. */
    public Map<String, String> locks(String screen) {
        Map<String, String> out = new LinkedHashMap<>();
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            // Only settings with a known origin appear, and the LinkedHashMap keeps the screen's
            // order.
            host.origin(def.key()).ifPresent(origin -> out.put(def.key(), origin));
        }
        return out;
    }

    /** Where a locked setting's host value sits against what the console holds. */
    public enum LockState {
        /** Equal to the console's stored value. */
        SAME,
        /** Nothing stored, and the host's value equals the default. */
        DEFAULT,
        /** The host's value differs from the console's stored value. */
        DIFFERS,
        /** Nothing readable stored, and the host's value is not the default. */
        NONE;

        public String key() { return name().toLowerCase(Locale.ROOT); }
    }

    /**
     * For every setting on this screen the host sets: how the host's value compares with the
     * console's stored value, or with the default when nothing readable is stored. Both sides are
     * compared in canonical form; a stored secret is decrypted for the comparison.
     */
    public Map<String, LockState> lockStates(String screen) {
        Map<String, String> stored = platform.get().settings();
        Map<String, LockState> out = new LinkedHashMap<>();
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            // Settings the host does not set are left out, so a state exists only for host-set
            // keys.
            if (!host.setOnHost(def.key())) {
                continue;
            }
            SettingType type = SettingType.of(def.type());
            // Both sides go through canonical, so " debug " for an enum whose choice is DEBUG
            // matches a stored DEBUG.
            String hostValue = canonical(def, type, live(def.key()));
            // An unreadable secret comes back null and is then compared with the default. It gives
            // DEFAULT or NONE, never DIFFERS.
            String console = storedPlaintext(type, stored.get(def.key()));
            if (console != null) {
                out.put(def.key(), hostValue.equals(canonical(def, type, console))
                        ? LockState.SAME : LockState.DIFFERS);
            } else {
                // With no default, canonical gives "", so a blank host value reads as DEFAULT.
                out.put(def.key(), hostValue.equals(canonical(def, type, text(def.defaultValue())))
                        ? LockState.DEFAULT : LockState.NONE);
            }
        }
        return out;
    }

    /** The stored value readable in plaintext (null when there is none, or when a secret cannot be read). */
    private String storedPlaintext(SettingType type, String stored) {
        if (stored == null) {
            return null;
        }
        // Only a secret the cipher recognises as encrypted is decrypted. Any other stored text is
        // compared as it stands.
        if (type == SettingType.SECRET && cipher.isEncrypted(stored)) {
            // Without a key the secret cannot be read, and that is reported as nothing stored.
            if (!cipher.isAvailable()) {
                return null;
            }
            try {
                return cipher.decrypt(stored);
            } catch (RuntimeException unreadable) {
                return null;
            }
        }
        return stored;
    }

    /** A setting's raw value in the one form both sides of a comparison share. */
    private static String canonical(PluginSettingDef def, SettingType type, String value) {
        // Null and blank both become "", so a blank host value equals a missing default.
        if (value == null || value.isBlank()) {
            return "";
        }
        // Secrets are not coerced; trimming is their only normalisation.
        if (type == SettingType.SECRET) {
            return value.trim();
        }
        try {
            Object coerced = type.coerce(def, enumChoice(def, type, value.trim()));
            // This is the same list form as apply and normalizedDefault use: items joined by ","
            // with no spaces. The three must agree, or equal values compare unequal.
            return coerced instanceof List<?> list
                    ? String.join(",", list.stream().map(String::valueOf).toList())
                    : coerced == null ? "" : String.valueOf(coerced);
        } catch (RuntimeException refused) {
            return value.trim(); // an invalid value reads as itself
        }
    }

    /** For an enum setting, the allowed choice matching {@code value} ignoring case; otherwise the value. */
    private static String enumChoice(PluginSettingDef def, SettingType type, String value) {
        if (type != SettingType.ENUM) {
            return value;
        }
        // The first allowed choice matching ignoring case wins. Its spelling is what gets coerced
        // and stored.
        for (String choice : SettingType.allowedValues(def.range())) {
            if (choice.equalsIgnoreCase(value)) {
                return choice;
            }
        }
        // With no match the value stays as typed, for coerce to accept or refuse.
        return value;
    }

    /** The outcome of adopting one of the server's own values. */
    public enum Adopted {
        /** Stored: the console's value takes over once the line leaves the host's configuration. */
        STORED,
        /** Equal to the definition's default, so nothing needed storing. */
        DEFAULT
    }

    /**
     * Copy the server's own value for one setting into the console's settings.
     *
     * @param key the setting key; the host must set it
     * @throws NotSetOnHost when the key is unknown or the server does not set it
     * @throws SettingValidationException when the value does not validate or is blank where blank
     *         cannot be stored
     */
    public synchronized Adopted adopt(String key) {
        // An unknown key is reported as not set on the host, the same as a known key the host
        // leaves alone.
        PluginSettingDef def = KernelSettings.find(key)
                .orElseThrow(() -> new NotSetOnHost(key));
        if (!host.setOnHost(key)) {
            throw new NotSetOnHost(key);
        }
        // A host that sets the key to nothing is adopted as blank.
        String value = live(key);
        // The new map is built inside update from the map current at that moment. adopt and save
        // are both synchronized, so they never interleave on this instance.
        PlatformSettings saved = platform.update(
                current -> current.withSettings(adopted(def, value == null ? "" : value, current.settings())));
        log.info("copied the server's value of {} into the console's settings "
                + "(it binds once the host's line is removed)", key);
        // A blank value, or one equal to the default, leaves no entry. The outcome is therefore
        // read from the saved map, not from the value.
        return saved.settings().containsKey(key) ? Adopted.STORED : Adopted.DEFAULT;
    }

    /**
     * Applies one adoption to the stored map. A blank value removes the stored entry, which is only
     * allowed for a secret or a setting whose default is blank.
     */
    private Map<String, String> adopted(PluginSettingDef def, String value,
            Map<String, String> stored) {
        // This check comes before blank handling, so a placeholder is refused for every type.
        if (value.contains(PLACEHOLDER)) {
            throw new PlaceholderRefused(def.key());
        }
        SettingType type = SettingType.of(def.type());
        Map<String, String> next = new LinkedHashMap<>(stored);
        if (value.isBlank()) {
            // A blank entry can only be stored as removal, which reads back as the default. That
            // is only faithful for a secret or when the default is blank too.
            if (type != SettingType.SECRET && !normalizedDefault(def, type).isEmpty()) {
                throw new SettingValidationException(def.key(),
                        "the server sets this to blank, which this page cannot store: "
                                + "a blank field here means the default",
                        "op.config.adopt.blank");
            }
            next.remove(def.key());
        } else {
            // The value is trimmed and, for an enum, matched to its allowed spelling. apply then
            // encrypts a secret, and refuses when no key is set.
            apply(def, type, enumChoice(def, type, value.trim()), next);
        }
        // Passing the key makes the cross-checks read this setting from the candidate map rather
        // than from the host value being taken over.
        crossCheck(next, def.key());
        return next;
    }

    /** The requested setting is not set on the host -- nothing to adopt. */
    public static final class NotSetOnHost extends SettingValidationException {
        public NotSetOnHost(String key) {
            super(key, "the server does not set this value, so there is nothing to copy",
                    "op.config.adopt.notOnHost");
        }
    }

    /** The keys on this screen whose stored value differs from the one this process started with. */
    public List<String> pendingKeys(String screen) {
        Map<String, String> stored = platform.get().settings();
        List<String> out = new ArrayList<>();
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            // Absence on either side counts. For example, "30m" at start-up and nothing stored now
            // (reset to default) shows as pending.
            if (!Objects.equals(stored.get(def.key()), atStartup.get(def.key()))) {
                out.add(def.key());
            }
        }
        return out;
    }

    /** Validates and stores the submitted values of one screen; they apply on restart. */
    public synchronized void save(String screen, Map<String, String> submitted) {
        // The merge runs inside update against the current map. A validation failure throws out of
        // it before any new map exists.
        PlatformSettings saved = platform.update(current -> current.withSettings(merged(screen, submitted,
                current.settings())));
        // This counts every stored kernel setting, not only this screen's.
        log.info("saved {} console-managed kernel setting(s) of '{}' (applies on restart)",
                saved.settings().size(), screen);
    }

    /** The stored map with one screen's submitted values merged in, skipping settings the host sets. */
    private Map<String, String> merged(String screen, Map<String, String> submitted, Map<String, String> stored) {
        Map<String, String> next = new LinkedHashMap<>(stored);
        for (PluginSettingDef def : KernelSettings.forScreen(screen)) {
            // A host-set key is skipped even when submitted, so its stored value stays untouched.
            if (host.setOnHost(def.key())) {
                continue;
            }
            // A key missing from the submission, or a null map, reaches apply as null. A
            // non-secret then returns to its default; a secret keeps its stored value.
            String raw = submitted == null ? null : submitted.get(def.key());
            if (raw != null && raw.contains(PLACEHOLDER)) {
                throw new PlaceholderRefused(def.key());
            }
            apply(def, SettingType.of(def.type()), raw, next);
        }
        // Null hands nothing over, so every host-set setting is cross-checked with the host's
        // value.
        crossCheck(next, null);
        return next;
    }

    /**
     * Coerces, checks and stores one value in canonical form. A value equal to the default is stored
     * as removal. A secret is encrypted; blank keeps the stored secret.
     */
    private void apply(PluginSettingDef def, SettingType type, String raw, Map<String, String> next) {
        if (type == SettingType.SECRET) {
            // Blank means keep: the stored ciphertext is left as it is.
            if (raw != null && !raw.isBlank()) {
                // The value is refused rather than stored unencrypted.
                if (!cipher.isAvailable()) {
                    throw new SettingValidationException(def.key(),
                            "set runway.security.secret-key on the server to store a token here",
                            "op.config.invalid.noSecretKey");
                }
                next.put(def.key(), cipher.encrypt(raw.trim()));
            }
            return;
        }
        // Blank falls back to the default's text. With no default, the empty string is coerced.
        String value = raw != null && !raw.isBlank() ? raw.trim() : text(def.defaultValue());
        Object coerced = type.coerce(def, value == null ? "" : value);
        String normalized = coerced instanceof List<?> list
                ? String.join(",", list.stream().map(String::valueOf).toList())
                : coerced == null ? "" : String.valueOf(coerced);
        // The check runs on the canonical form, so a list arrives already joined with commas.
        check(def.key(), normalized);
        // Removing a default-equal value leaves the setting following the definition's default. It
        // is also why adopt then reports DEFAULT.
        if (normalized.equals(normalizedDefault(def, type))) {
            next.remove(def.key());
        } else {
            next.put(def.key(), normalized);
        }
    }

    /** A supplied value contains {@code "${"}, which the server would resolve as a placeholder. */
    public static final class PlaceholderRefused extends SettingValidationException {
        public PlaceholderRefused(String key) {
            super(key, "a value cannot contain '${': the server would fill it in from its own configuration");
        }
    }

    // The start of a property placeholder, refused in any stored value.
    static final String PLACEHOLDER = "${";

    // Ceiling on how many indexed items live(String) reads from a list with a gap.
    private static final int MAX_LIST_ITEMS = 256;

    /** The value a setting is heading toward: the host's, else the stored one, else the default. */
    public String upcoming(String key) {
        return effective(key, platform.get().settings(), null);
    }

    /** The setting's value as the server reads it; a list is joined with commas. */
    private String live(String key) {
        // An unknown key is read as a plain property.
        boolean list = KernelSettings.find(key)
                .map(def -> SettingType.of(def.type()) == SettingType.LIST).orElse(false);
        if (list) {
            Binder binder = Binder.get(environment);
            try {
                // An unbound key gives null here and falls through. bind throws only when the
                // indexed items fail to bind.
                List<String> items = binder.bind(key, Bindable.listOf(String.class)).orElse(null);
                if (items != null) {
                    return String.join(",", items);
                }
                // Not bound as a list: fall through to the plain property lookup below.
            } catch (BindException gap) {
                // A list with a gap in its numbering does not bind; read the indexed items that exist.
                log.warn("{} is set on the server as a list with a gap in its numbering, " +
                        "which does not bind; the form shows the items it can read", key);
                List<String> readable = new ArrayList<>();
                for (int i = 0; i < MAX_LIST_ITEMS; i++) {
                    // Probes indices 0 to 255 one by one, skipping missing ones and keeping order.
                    // Items at [0] and [2] give "a,c"; an item past index 255 is never read.
                    binder.bind(key + "[" + i + "]", String.class).ifBound(readable::add);
                }
                if (!readable.isEmpty()) {
                    return String.join(",", readable);
                }
            }
        }
        // Non-list settings, and lists that bound to nothing, are read as one property.
        return environment.getProperty(key);
    }

    /** The definition's default in canonical form, or empty when there is none. */
    private static String normalizedDefault(PluginSettingDef def, SettingType type) {
        String text = text(def.defaultValue());
        if (text == null) {
            return "";
        }
        Object coerced = type.coerce(def, text);
        return coerced instanceof List<?> list ? String.join(",", list.stream().map(String::valueOf).toList())
                : coerced == null ? "" : String.valueOf(coerced);
    }

    private static String text(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    /** The format check of one setting: its message code, its English guidance, and its test. */
    private record Check(String code, String english,
            Consumer<String> test) {}

    /**
     * Map.of takes at most ten key/value pairs; past ten this needs Map.ofEntries. A key with no
     * entry here has no format check.
     */
    private static final Map<String, Check> CHECKS = Map.of(
            "server.servlet.session.timeout", new Check("op.config.invalid.duration",
                    "is not a length of time, such as 30m or 2h",
                    v -> DurationStyle.detectAndParse(v)),
            "spring.servlet.multipart.max-file-size", new Check("op.config.invalid.size",
                    "is not a size, such as 10MB or 512KB",
                    v -> DataSize.parse(v)),
            "spring.servlet.multipart.max-request-size", new Check("op.config.invalid.size",
                    "is not a size, such as 10MB or 512KB",
                    v -> DataSize.parse(v)),
            "runway.backups.schedule.cron", new Check("op.config.invalid.cron",
                    "is not a schedule with six fields, such as 0 0 3 * * *",
                    v -> CronExpression.parse(v)),
            "runway.proxy.trusted-cidrs", new Check("op.config.invalid.cidr",
                    "is not a list of IP addresses or CIDR ranges", v -> {
                // Name the rejected entries, and refuse a range that covers every address of a family.
                CidrSet.Parsed parsed = CidrSet.parse(split(v));
                // Thrown as a SettingValidationException so check() passes it on with the
                // offending entries named.
                if (!parsed.rejected().isEmpty()) {
                    String bad = String.join(", ", parsed.rejected());
                    throw new SettingValidationException("runway.proxy.trusted-cidrs",
                            "not an IP address or CIDR range: " + bad,
                            "op.config.invalid.cidr", bad);
                }
                if (parsed.set().hasCatchAll()) {
                    throw new SettingValidationException("runway.proxy.trusted-cidrs",
                            "these addresses cover every IPv4 or every IPv6 address, so every client "
                                    + "could fake its address; list only your proxy's address",
                            "op.config.invalid.cidrCatchAll");
                }
            }),
            "runway.operator.ui-languages", new Check("op.config.invalid.language",
                    "is not a language code such as en or es",
                    v -> split(v).forEach(code -> requireLanguage(
                            "runway.operator.ui-languages", code))),
            "runway.operator.default-language", new Check("op.config.invalid.language",
                    "is not a language code such as en or es",
                    v -> requireLanguage("runway.operator.default-language", v)));

    /** The format check for {@code key}, or a pass for a key none applies to. */
    private static void check(String key, String value) {
        Check check = CHECKS.get(key);
        // Blank skips the check, because blank stands for the default or for no value.
        if (check != null && !value.isBlank()) {
            try {
                check.test().accept(value);
            } catch (SettingValidationException precise) {
                throw precise; // already naming the entry; keep it
            } catch (RuntimeException invalid) {
                // Any other failure from the test gets the setting's generic guidance and message
                // code, with the value quoted.
                throw new SettingValidationException(key,
                        "'" + value + "' " + check.english(), check.code(), value);
            }
        }
    }

    /** Checks across settings over the merged map. */
    private void crossCheck(Map<String, String> next, String handedOver) {
        // A missing or non-numeric value counts as 0. Min 50 against max 20 is refused, and so is
        // any positive min when max has no readable number.
        long min = effectiveLong("server.jetty.threads.min", next, handedOver);
        long max = effectiveLong("server.jetty.threads.max", next, handedOver);
        if (min > max) {
            throw new SettingValidationException("server.jetty.threads.min",
                    "the fewest request threads (" + min + ") is above the most (" + max + ")",
                    "op.config.invalid.threads", String.valueOf(min), String.valueOf(max));
        }
        String language = effective("runway.operator.default-language", next, handedOver);
        String offered = effective("runway.operator.ui-languages", next, handedOver);
        // Matched exactly, case included, against the trimmed entries, and skipped when either
        // side is unset. "es" passes with "en,es"; "ES" does not.
        if (language != null && offered != null && !split(offered).contains(language)) {
            throw new SettingValidationException("runway.operator.default-language",
                    "'" + language + "' is not one of the languages offered (" + offered + ")",
                    "op.config.invalid.languageNotOffered", language, offered);
        }
    }

    // The effective value of a setting according to a candidate map, for the cross-checks; the host's
    // value wins unless the setting is the one being handed over to the console.
    private String effective(String key, Map<String, String> next, String handedOver) {
        // The handed-over key is read from the candidate map even though the host still sets it.
        if (host.setOnHost(key) && !key.equals(handedOver)) {
            return live(key);
        }
        String stored = next.get(key);
        // A key absent from the map means the definition's default; an unknown key yields null.
        return stored != null ? stored : KernelSettings.find(key)
                .map(d -> text(d.defaultValue())).orElse(null);
    }

    private long effectiveLong(String key, Map<String, String> next, String handedOver) {
        String value = effective(key, next, handedOver);
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0; // not a number; the single-value check refuses it
        }
    }

    /** A comma- or newline-separated list, trimmed, without blank entries. */
    private static List<String> split(String value) {
        List<String> out = new ArrayList<>();
        // Splits on commas and newlines, and trim also removes the "\r" of a CRLF line end. "en,
        // es\n\nfr" gives [en, es, fr].
        for (String part : value.split("[,\\n]")) {
            if (!part.isBlank()) {
                out.add(part.trim());
            }
        }
        return out;
    }

    /** A language code: 2-3 letters, and a tag Java reads back unchanged. */
    private static void requireLanguage(String key, String code) {
        // The round trip lets "en" and "EN" pass, while "english" fails on length.
        Locale locale = Locale.forLanguageTag(code);
        if (locale.getLanguage().length() < 2 || locale.getLanguage().length() > 3
                || !locale.toLanguageTag().equalsIgnoreCase(code)) {
            throw new SettingValidationException(key, "'" + code + "' is not a language code such as en or es",
                    "op.config.invalid.language", code);
        }
    }
}
