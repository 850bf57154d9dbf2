package mx.raldaro.runway.icon;

import java.io.IOException;
import java.io.InputStream;

import mx.raldaro.runway.event.KernelEventOrder;
import mx.raldaro.runway.site.SiteChangedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Seeds a freshly created site with the platform-default icon set, generated from the packaged
 * default SVG by {@link IconGenerationService}.
 *
 * <p>It is non-clobbering: a site that already has any icon bytes is left alone, and sites
 * created from a backup are skipped. A failed seed never blocks site creation — the icon slots
 * render 404 until one is uploaded — so this fails soft and logs.
 */
@Component
public class TenantIconSeeder {

    private static final Logger log = LoggerFactory.getLogger(TenantIconSeeder.class);

    /** The packaged default source SVG, on the application classpath. */
    private static final String DEFAULT_SVG = "seed/site-icons/favicon.svg";

    private final IconGenerationService generator;
    private final SiteIconService icons;

    public TenantIconSeeder(IconGenerationService generator, SiteIconService icons) {
        this.generator = generator;
        this.icons = icons;
    }

    /**
     * Precedence +100 runs before the +500 cache-eviction listeners in SiteIconService and
     * SiteManifestService.
     */
    @EventListener
    @Order(KernelEventOrder.SEED)
    public void onSiteChanged(SiteChangedEvent event) {
        // Only fresh sites are seeded; sites restored from a backup are skipped.
        if (event.kind() == SiteChangedEvent.Kind.CREATED && !event.fromBackup()) {
            seedIfAbsent(event.siteId());
        }
    }

    /** Generates the defaults only when the site has no icon bytes yet. */
    void seedIfAbsent(String siteId) {
        // A single present slot counts as already seeded, so a partial set is never completed or
        // overwritten.
        if (!icons.presentSlots(siteId).isEmpty()) {
            return;
        }
        // The SVG is read from the classpath on every seed. A missing or unreadable resource skips
        // seeding and is logged in defaultSvg.
        byte[] svg = defaultSvg();
        if (svg == null) {
            return;
        }
        try {
            // generateFrom renders all slots before writing, so a packaged SVG that fails to
            // render leaves the site with no slots.
            generator.generateFrom(siteId, svg);
            log.debug("seeded the platform default favicon for site '{}'", siteId);
        } catch (Exception e) {
            // Fail soft: never block site creation on icons.
            log.warn("could not seed the default favicon for site '{}' — it will 404 until one is uploaded: {}",
                    siteId, e.toString());
        }
    }

    /** Reads the packaged default SVG, or {@code null} if it is absent or unreadable. */
    private byte[] defaultSvg() {
        // This is a class-loader lookup, so the path has no leading slash and is resolved from the
        // classpath root.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(DEFAULT_SVG)) {
            if (in == null) {
                log.warn("platform default favicon '{}' is missing from the classpath", DEFAULT_SVG);
                return null;
            }
            return in.readAllBytes();
        } catch (IOException e) {
            log.warn("could not read the platform default favicon: {}", e.toString());
            return null;
        }
    }
}
