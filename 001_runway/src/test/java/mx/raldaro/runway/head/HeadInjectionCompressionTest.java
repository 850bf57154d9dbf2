/*
 * Checks that a page larger than the head filter's buffer is passed through untouched and still
 * compressed with a matching length. serve() builds a CompressionFilter over an empty temp storage
 * root and puts a HeadContext on the request. It runs compression on the outside and the head
 * filter inside, around a fake page that writes a fixed HTML body with a declared length. The test
 * then decompresses the result and compares it with the original page.
 */
package mx.raldaro.runway.head;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.servlet.FilterChain;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.spi.HeadContributor;
import mx.raldaro.runway.spi.model.HeadContext;
import mx.raldaro.runway.spi.model.PageMeta;
import mx.raldaro.runway.spi.model.SiteView;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;
import mx.raldaro.runway.web.CompressionFilter;
import mx.raldaro.runway.web.RunwayCompressionProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** B1: a page past the head filter's buffer goes out unchanged, still compressed with the right length. */
class HeadInjectionCompressionTest {

    /**
     * 41 chars of opening markup, 300 × 11 for the paragraphs and 14 closing make 3355 chars, well
     * past the 1024 buffer cap. The text is all ASCII, so its char count equals its UTF-8 byte
     * count.
     */
    private static final String PAGE = "<html><head><title>t</title></head><body>" + "<p>text</p>".repeat(300)
            + "</body></html>";

    /**
     * Its tag would show up in the output if injection happened, so the exact match with PAGE
     * proves nothing was injected.
     */
    private static final HeadContributor META = new HeadContributor() {
        @Override
        public String key() {
            return "test/meta";
        }

        @Override
        public String render(HeadContext ctx) {
            return "<meta name=\"injected\">";
        }
    };

    @TempDir
    Path root;

    private MockHttpServletResponse serve(HeadInjectionFilter head) throws Exception {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        // Default compression properties and platform settings read from the empty temp root.
        CompressionFilter compression = new CompressionFilter(new RunwayCompressionProperties(),
                new PlatformSettingsStore(StorageLayout.from(props), new YamlStore()));
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/about");
        request.addHeader("Accept-Encoding", "gzip");
        SiteView site = new SiteView("s1", "Site", Locale.ENGLISH, List.of(Locale.ENGLISH), null);
        // The head filter reads the page's context from this request attribute; here it describes
        // the about page for an en-GB visitor.
        request.setAttribute(HeadInjectionFilter.HEAD_CONTEXT_ATTRIBUTE, new HeadContext(site,
                new PageMeta("about", "About", "", List.of(Locale.ENGLISH), Locale.ENGLISH, true, false),
                Locale.forLanguageTag("en-GB"), null, null, List.of(), false, false));
        FilterChain page = (req, res) -> {
            res.setContentType("text/html;charset=UTF-8");
            // Declares the uncompressed length; gunzipped() checks that the final Content-Length
            // matches the compressed bytes instead.
            res.setContentLength(PAGE.length());
            res.getWriter().write(PAGE);
            res.flushBuffer();
        };
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Compression is the outer filter, so it compresses whatever the head filter passes
        // through.
        compression.doFilter(request, response, (req, res) -> head.doFilter(req, res, page));
        return response;
    }

    @Test
    void aPagePastTheBufferCapStreamsUnchanged() throws Exception {
        MockHttpServletResponse response = serve(
                new HeadInjectionFilter(new HeadContributorRegistry(List.of(META)), 1024));

        // The head filter gave up on the page and streamed it on untouched; compression still applies.
        assertThat(gunzipped(response)).isEqualTo(PAGE);
    }

    private static String gunzipped(MockHttpServletResponse response) throws Exception {
        assertThat(response.getHeader("Content-Encoding")).isEqualTo("gzip");
        byte[] sent = response.getContentAsByteArray();
        // The header must match the gzip bytes actually sent, not the page's original length.
        assertThat(response.getContentLength()).isEqualTo(sent.length);
        return new String(new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes(), StandardCharsets.UTF_8);
    }
}
