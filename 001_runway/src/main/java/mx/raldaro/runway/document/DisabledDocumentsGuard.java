package mx.raldaro.runway.document;

import mx.raldaro.runway.web.SiteStaticGuard;

import org.springframework.stereotype.Component;

/**
 * Keeps disabled documents out of the delivered site: the static stream asks here before
 * serving anything under {@code doc/}.
 */
@Component
public class DisabledDocumentsGuard implements SiteStaticGuard {

    private static final String DOC_PREFIX = "doc/";

    private final DocumentService documents;

    public DisabledDocumentsGuard(final DocumentService documents) {
        this.documents = documents;
    }

    @Override
    public boolean isWithheld(final String siteId, final String staticRelPath) {
        // Anything outside doc/ is never withheld by this guard.
        if (!staticRelPath.startsWith(DOC_PREFIX)) {
            return false;
        }
        // Strips the prefix so the key matches the hide list's names, e.g. "doc/a.pdf" is looked
        // up as "a.pdf".
        final String docRel = staticRelPath.substring(DOC_PREFIX.length());
        return this.documents.isDisabled(siteId, docRel);
    }
}
