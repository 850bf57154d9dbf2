package mx.raldaro.runway.console;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Component;

/** Counts wrong-password attempts per key; idle keys expire. */
@Component
public class WrongPasswordCounter {

    static final Duration IDLE = Duration.ofHours(12L);
    static final long MAX_ENTRIES = 100000L;

    /**
     * Each access restarts the 12-hour idle timer. A key is dropped after that idle time, or
     * sooner once the cache exceeds 100000 entries, and its count then restarts from zero.
     */
    private final Cache<String, AtomicInteger> counts = Caffeine.newBuilder()
            .maximumSize(MAX_ENTRIES)
            .expireAfterAccess(IDLE)
            .build();

    /** Counts one more attempt for the key and returns the new count. */
    public int reserve(String key) {
        // The counter is created on first use, so the first attempt for a key returns 1.
        return counts.get(key, unused -> new AtomicInteger()).incrementAndGet();
    }

    /** Clears a key's count. */
    public void reset(String key) {
        counts.invalidate(key);
    }
}
