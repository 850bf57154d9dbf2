/*
 * Checks PageValidatorService, which computes a strong ETag for a public page from its template
 * files, locale and query string. The test also checks PageValidator.isNotModified, which answers
 * a request's If-None-Match header against that tag. One page is built on disk, hashed twice to
 * prove the tag is stable, then edited to prove the tag moves. A query string also yields a
 * different tag.
 */
package mx.raldaro.runway.page;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;

/** The public page's strong ETag (PageValidatorService) and the 304 decision PageController takes on it. */
class PageValidatorTest {

    @TempDir
    Path root;

    @Test
    void strongEtagIsStableChangesWithContentAndAnswersItsOwnRevalidation() throws Exception {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        StorageLayout layout = StorageLayout.from(props);
        // The page body, its meta file and the "_master" layout it names are all written under the
        // site's templates directory, where the service reads them.
        Path templates = Files.createDirectories(layout.siteDir("s1").resolve("templates"));
        Files.writeString(templates.resolve("about.html"), "<main>one</main>");
        Files.writeString(templates.resolve("about.meta.yml"), "path: /about\n");
        Files.writeString(templates.resolve("_master.html"), "<html><head></head><body></body></html>");
        Site site = new Site("s1", "S1", List.of("s1.test"), Locale.ENGLISH, List.of(Locale.ENGLISH), null, null);
        Page page = new Page("about", "/about", Map.of(), List.of(), Map.of("en", "About"), Map.of(), "",
                "_master", false);
        PageValidatorService service = new PageValidatorService(layout);

        PageValidator first = service.compute(site, page, Locale.ENGLISH, null);
        // The tag is a quoted 32-character lowercase hex string. It has no W/ prefix, so it is a
        // strong tag.
        assertThat(first.etag()).matches("\"[0-9a-f]{32}\"");
        // Recomputing with the same inputs gives an equal validator, so repeat visits can
        // revalidate.
        assertThat(service.compute(site, page, Locale.ENGLISH, null)).isEqualTo(first);

        assertThat(first.isNotModified(get("If-None-Match", first.etag()))).isTrue();
        // A list of tags matches if any entry matches. A weak W/ form of the same tag still counts
        // as a match.
        assertThat(first.isNotModified(get("If-None-Match", "\"other\", W/" + first.etag()))).isTrue();
        assertThat(first.isNotModified(get("If-None-Match", "*"))).isTrue();
        // An unrelated tag, or no If-None-Match header at all, means the full page must be sent.
        assertThat(first.isNotModified(get("If-None-Match", "\"other\""))).isFalse();
        assertThat(first.isNotModified(get("X-None", "x"))).isFalse();

        // Changing only the page body changes the tag. The old tag then no longer produces a 304.
        Files.writeString(templates.resolve("about.html"), "<main>two</main>");
        PageValidator edited = service.compute(site, page, Locale.ENGLISH, null);
        assertThat(edited.etag()).isNotEqualTo(first.etag());
        assertThat(edited.isNotModified(get("If-None-Match", first.etag()))).isFalse();
        // The same page with the query string "a=1" hashes to a different tag than without one.
        assertThat(service.compute(site, page, Locale.ENGLISH, "a=1").etag()).isNotEqualTo(edited.etag());
    }

    private static MockHttpServletRequest get(String header, String value) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/about");
        request.addHeader(header, value);
        return request;
    }
}
