package mx.raldaro.runway.icon;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Derives the full platform-default icon slot set from one uploaded SVG source. Only the SVG is the
 * source of truth; every other slot here is a derived rendition stored at a fixed per-slot path via
 * {@link SiteIconService}. No rasterizer is invoked for the SVG slot.
 */
@Service
public class IconGenerationService {

    private static final Logger log = LoggerFactory.getLogger(IconGenerationService.class);

    /** The raster square sizes, in slot order. The ICO is handled separately (see {@link #generateFrom}). */
    private static final Map<SiteIcon, Integer> RASTER_SIZES = new LinkedHashMap<>();
    static {
        RASTER_SIZES.put(SiteIcon.APPLE_TOUCH, 180);
        RASTER_SIZES.put(SiteIcon.ICON_192, 192);
        RASTER_SIZES.put(SiteIcon.ICON_512, 512);
    }
    private static final int ICO_SIZE = 32;

    private final IconRasterizer rasterizer;
    private final SiteIconService icons;

    public IconGenerationService(IconRasterizer rasterizer, SiteIconService icons) {
        this.rasterizer = rasterizer;
        this.icons = icons;
    }

    /**
     * Renders {@code svgBytes} into every slot and stores them under {@code siteId}, overwriting
     * any prior generation. Every slot is rendered before anything is written; returns the slots
     * produced.
     */
    public Set<SiteIcon> generateFrom(String siteId, byte[] svgBytes)
            throws IconRasterizer.IconRenderException, IOException {
        // Render everything first so a bad SVG fails before any slot is written.
        Map<SiteIcon, byte[]> generated = new LinkedHashMap<>();
        // The SVG slot keeps the uploaded bytes unchanged and is never rasterized. It is put in
        // first, so it is also written first.
        generated.put(SiteIcon.SVG_FAVICON, svgBytes);
        for (Map.Entry<SiteIcon, Integer> slot : RASTER_SIZES.entrySet()) {
            generated.put(slot.getKey(), rasterizer.toPng(svgBytes, slot.getValue()));
        }
        // The ICO holds a 32px PNG rendition in an ICO container. toIco rejects any size above
        // 256.
        generated.put(SiteIcon.FAVICON_ICO, rasterizer.toIco(svgBytes, ICO_SIZE));

        // Writes start only after every rendition above has succeeded, so a render failure stores
        // no slot at all.
        for (Map.Entry<SiteIcon, byte[]> slot : generated.entrySet()) {
            icons.store(siteId, slot.getKey(), slot.getValue());
        }
        log.info("generated {} icon slot(s) from an SVG for site '{}'", generated.size(), siteId);
        // The returned keys follow insertion order and cover all five SiteIcon slots.
        return generated.keySet();
    }
}
