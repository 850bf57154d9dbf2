/*
 * Creates site fragments through FragmentTemplates and checks the error codes it refuses with. The
 * console looks these codes up as op.fragments.error.<code>. Storage is a temporary root, and the
 * template engine resolves site templates from it, so a fragment created here is immediately
 * readable.
 */
package mx.raldaro.runway.page;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import java.nio.file.Files;
import java.nio.file.Path;

import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.web.SiteTemplateResolver;
import mx.raldaro.runway.web.TemplateCacheService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.thymeleaf.spring6.SpringTemplateEngine;

/** The fragment library refuses what the console shows as {@code op.fragments.error.<code>}. */
class FragmentTemplatesTest {

    @TempDir
    Path root;

    @Test
    void refusesBadNamesAndTakenNames() {
        StorageProperties props = new StorageProperties();
        props.setExternal(root);
        StorageLayout layout = StorageLayout.from(props);
        SpringTemplateEngine engine = new SpringTemplateEngine();
        engine.setTemplateResolver(new SiteTemplateResolver(layout));
        // The cache service wraps the same engine that resolves site templates. The fragment
        // library receives that service along with the storage layout.
        FragmentTemplates fragments = new FragmentTemplates(layout, new TemplateCacheService(engine));

        // Each of these names is refused with the same code "unsafe-name". They are a name without
        // the leading underscore, "_404", a name carrying a path step, and a bare underscore.
        for (String bad : new String[] {"header", "_404", "_../x", "_"}) {
            FragmentException refused = catchThrowableOfType(FragmentException.class,
                    () -> fragments.create("s1", bad, "<div/>", null));
            assertThat(refused.code()).as(bad).isEqualTo("unsafe-name");
        }
        // Refused names leave no trace on disk, because not even the site's templates directory
        // gets created.
        assertThat(Files.exists(layout.siteDir("s1").resolve("templates"))).isFalse();
        // A site id that walks out of the sites folder is refused with its own code, separate from
        // bad fragment names.
        assertThat(catchThrowableOfType(FragmentException.class,
                () -> fragments.create("../x", "_header", "<div/>", null)).code()).isEqualTo("unsafe-tenancy");

        // The first "_header" succeeds. A second create with the same name is refused as
        // "already-exists" and keeps the original "<header/>" content.
        fragments.create("s1", "_header", "<header/>", null);
        assertThat(catchThrowableOfType(FragmentException.class,
                () -> fragments.create("s1", "_header", "<div/>", null)).code()).isEqualTo("already-exists");
        assertThat(fragments.readHtml("s1", "_header")).contains("<header/>");
    }
}
