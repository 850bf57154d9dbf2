package mx.raldaro.runway.icon;

import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.parser.DocumentLimits;
import com.github.weisj.jsvg.parser.LoaderContext;
import com.github.weisj.jsvg.parser.SVGLoader;
import com.github.weisj.jsvg.parser.resources.ResourcePolicy;
import com.github.weisj.jsvg.view.ViewBox;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.springframework.stereotype.Component;

/**
 * Renders an uploaded SVG into the PNG/ICO derivatives of a generated icon set, and wraps a PNG in
 * a single-image ICO container.
 *
 * <p>This uses {@code jsvg} (com.github.weisj), a pure-Java SVG renderer, loading with
 * {@link ResourcePolicy#DENY_EXTERNAL} so no external resources are fetched.
 */
@Component
public class IconRasterizer {

    /** Upper bound on the rasterized square, guarding against pathological input. */
    private static final int MAX_DIMENSION = 1024;

    /** A failure to turn the uploaded document into a renderable set. */
    public static class IconRenderException extends Exception {
        public IconRenderException(String message, Throwable cause) {
            super(message, cause);
        }

        public IconRenderException(String message) {
            super(message);
        }
    }

    /**
     * Renders {@code svgBytes} to a square transparent PNG of {@code size}×{@code size}.
     *
     * @throws IconRenderException if the size is out of range, the document does not parse or
     *         render, or nothing can encode PNG
     */
    public byte[] toPng(byte[] svgBytes, int size) throws IconRenderException {
        // Bounds the canvas. A 1024×1024 ARGB image is 1024*1024*4 bytes, about 4 MiB of pixels.
        if (size < 1 || size > MAX_DIMENSION) {
            throw new IconRenderException("icon size " + size + " is out of range 1.." + MAX_DIMENSION);
        }
        BufferedImage image = render(svgBytes, size);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // ImageIO.write returns false, rather than throwing, when no writer exists for the
            // format.
            if (!ImageIO.write(image, "png", out)) {
                throw new IconRenderException("no PNG writer available");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IconRenderException("could not encode PNG", e);
        }
    }

    /**
     * Renders {@code svgBytes} to a single-image ICO (a PNG payload in the ICO container) at
     * {@code size}×{@code size}. {@code size} is capped at 256 (ICO dimension byte {@code 0}
     * encodes 256).
     */
    public byte[] toIco(byte[] svgBytes, int size) throws IconRenderException {
        // This check runs before toPng, so sizes 257..1024 fail here with the ICO message and
        // nothing is rendered.
        if (size < 1 || size > 256) {
            throw new IconRenderException("ico size " + size + " must be 1..256");
        }
        byte[] png = toPng(svgBytes, size);
        return wrapPngInIco(png, size);
    }

    /** Parses and renders the SVG onto a transparent square canvas. */
    private BufferedImage render(byte[] svgBytes, int size) throws IconRenderException {
        // DENY_EXTERNAL + default document limits: never fetch external resources, bound the input.
        LoaderContext context = LoaderContext.builder()
                .externalResourcePolicy(ResourcePolicy.DENY_EXTERNAL)
                .documentLimits(DocumentLimits.DEFAULT)
                .build();
        SVGDocument document;
        try {
            // Runtime failures from the parser become IconRenderException, so callers handle a
            // single checked type.
            document = new SVGLoader().load(new ByteArrayInputStream(svgBytes), null, context);
        } catch (RuntimeException e) {
            throw new IconRenderException("the SVG could not be parsed", e);
        }
        // A null document is treated as input that is not an SVG.
        if (document == null) {
            throw new IconRenderException("the uploaded file is not a valid SVG");
        }

        // A new TYPE_INT_ARGB image starts with every pixel fully transparent, so no clearing is
        // needed.
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(new Color(0, 0, 0, 0));
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // The view box covers the whole canvas, so the document is drawn into size×size.
            document.render((java.awt.Component) null, g, new ViewBox(0, 0, size, size));
        } catch (RuntimeException e) {
            throw new IconRenderException("the SVG could not be rendered", e);
        } finally {
            // Disposed in finally, so the graphics context is released even when rendering fails.
            g.dispose();
        }
        return image;
    }

    /**
     * Builds a one-image ICO file: a 6-byte directory header, one 16-byte directory entry, then the
     * PNG bytes. All multi-byte fields are little-endian.
     */
    private static byte[] wrapPngInIco(byte[] png, int size) {
        // toIco caps size at 256, so only 256 becomes 0. For example, 32 → 32 and 256 → 0.
        int dim = size >= 256 ? 0 : size; // a 256px entry is encoded as 0
        // The 6-byte ICONDIR plus one 16-byte entry put the PNG at byte 22, so the file is 22 +
        // png.length bytes long.
        int imageOffset = 6 + 16;
        ByteArrayOutputStream out = new ByteArrayOutputStream(imageOffset + png.length);
        // ICONDIR
        writeLe16(out, 0);        // reserved
        writeLe16(out, 1);        // type: 1 = icon
        writeLe16(out, 1);        // image count
        // ICONDIRENTRY
        out.write(dim);           // width
        out.write(dim);           // height
        out.write(0);             // palette colors (0 = no palette)
        out.write(0);             // reserved
        writeLe16(out, 1);        // color planes
        writeLe16(out, 32);       // bits per pixel
        // The payload length comes first, then its offset from the start of the file.
        writeLe32(out, png.length);
        writeLe32(out, imageOffset);
        out.write(png, 0, png.length);
        return out.toByteArray();
    }

    private static void writeLe16(ByteArrayOutputStream out, int v) {
        // out.write(int) keeps only the low 8 bits. For example, 0x1234 is written as 34 12.
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
    }

    private static void writeLe32(ByteArrayOutputStream out, int v) {
        // For example, 1000 (0x3E8) is written as E8 03 00 00.
        out.write(v & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 24) & 0xFF);
    }
}
