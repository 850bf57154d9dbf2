package mx.raldaro.runway.console;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import mx.raldaro.runway.authz.AuthzExpressions;
import mx.raldaro.runway.editorial.EditorialException;
import mx.raldaro.runway.editorial.EditorialService;
import mx.raldaro.runway.page.Page;
import mx.raldaro.runway.page.PageAuthoringException;
import mx.raldaro.runway.page.PageReseedService;
import mx.raldaro.runway.page.PageStore;
import mx.raldaro.runway.page.PageWriteService;
import mx.raldaro.runway.site.Site;
import mx.raldaro.runway.site.SiteResolver;
import mx.raldaro.runway.spi.model.Finding;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * The tenant-operator console's page actions: <strong>disable</strong> and
 * <strong>enable</strong> (gated by {@code DISABLE_PAGES}), and re-seed, rename
 * and delete (gated by {@code EDIT_PAGES}).
 */
@Controller
public class TenantPageActionsController {

    private final SiteResolver siteResolver;
    private final PageWriteService writer;
    private final PageReseedService reseedService;
    private final MessageSource messages;
    private final EditorialService editorial;
    private final AuthzExpressions authz;
    private final PageStore pages;

    public TenantPageActionsController(SiteResolver siteResolver,
                                       PageWriteService writer,
                                       PageReseedService reseedService,
                                       @Qualifier("operatorAwareMessageSource") MessageSource messages,
                                       EditorialService editorial,
                                       AuthzExpressions authz,
                                       PageStore pages) {
        this.pages = pages;
        this.editorial = editorial;
        this.authz = authz;
        this.siteResolver = siteResolver;
        this.writer = writer;
        this.reseedService = reseedService;
        this.messages = messages;
    }

    /**
     * Disable a page -- mark it as a draft, with no gate beyond the role.
     */
    @PostMapping("/__admin/pages/{slug}/disable")
    @PreAuthorize("@authz.may('DISABLE_PAGES')")
    public String disable(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            // Only PageAuthoringException becomes a flash. Any other exception propagates out of
            // the handler.
            writer.setDraft(site.id(), slug, true);
        } catch (PageAuthoringException ex) {
            // The error key is derived from the exception code, with the exception text as
            // fallback.
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
        }
        return "redirect:/__admin/pages";
    }

    /** Enable a page back -- published through the editorial service, which is told whether the user has {@code APPROVE_PAGES}. */
    @PostMapping("/__admin/pages/{slug}/enable")
    @PreAuthorize("@authz.may('DISABLE_PAGES')")
    public String enable(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            // The flag tells the editorial service whether this user may approve. An empty list
            // means the page was published.
            List<Finding> blocking
                    = editorial.publish(site, slug, authz.may("APPROVE_PAGES"));
            // A refused publish shows its reasons rather than failing silently.
            if (!blocking.isEmpty()) {
                redirect.addFlashAttribute("error", blockedMessage(blocking));
            }
        } catch (PageAuthoringException ex) {
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
        } catch (EditorialException ex) {
            // Editorial failures use the op.review.error. key family, not op.pages.error.
            redirect.addFlashAttribute("error", message("op.review.error." + ex.code(), ex.getMessage()));
        }
        return "redirect:/__admin/pages";
    }

    /** Localise the gate's blocking findings into one line the operator can read. */
    private String blockedMessage(List<Finding> blocking) {
        Locale ui = LocaleContextHolder.getLocale();
        // Each finding is localised by "quality." + its code, falling back to the finding's own
        // message, and the results are joined with " · ".
        String reasons = blocking.stream()
                .map(f -> messages.getMessage("quality." + f.code(), null, f.message(), ui))
                .collect(Collectors.joining(" · "));
        return message("op.review.blocked.publish", "Not published: the page has quality errors.") + " " + reasons;
    }

    /**
     * Re-seed a page's file through the editorial service. An empty result means
     * nothing changed; a BLOCKED outcome shows the blocking quality findings.
     */
    @PostMapping("/__admin/pages/{slug}/reseed")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    public String reseed(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            Optional<EditorialService.SaveResult> done
                    = editorial.reseed(site, slug, authz.may("APPROVE_PAGES"), reseedService);

            if (done.isEmpty()) {
                // Nothing to rewrite, so nothing to claim.
                redirect.addFlashAttribute("flash", message("op.pages.reseed.nochange", "Already in sync."));
                return "redirect:/__admin/pages/" + slug + "/edit";
            }

            // Uses the same finding formatting as blockedMessage, but a reseed-specific headline.
            if (done.get().outcome() == EditorialService.Outcome.BLOCKED) {
                Locale ui = LocaleContextHolder.getLocale();
                String reasons = done.get().blocking().stream()
                        .map(f -> messages.getMessage("quality." + f.code(), null, f.message(), ui))
                        .collect(Collectors.joining(" · "));
                redirect.addFlashAttribute("error",
                        message("op.pages.reseed.blocked", "Not re-seeded: the page is published and the result has quality errors.")
                        + " " + reasons);
                return "redirect:/__admin/pages/" + slug + "/edit";
            }

            // Every outcome other than SAVED_AS_REVISION and BLOCKED is reported as done.
            String key = done.get().outcome()
                    == EditorialService.Outcome.SAVED_AS_REVISION
                    ? "op.pages.reseed.revision" : "op.pages.reseed.done";
            redirect.addFlashAttribute("flash", message(key, "Re-seeded."));
            return "redirect:/__admin/pages/" + slug + "/edit";
        } catch (PageAuthoringException ex) {
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
        } catch (EditorialException ex) {
            redirect.addFlashAttribute("error", message("op.review.error." + ex.code(), ex.getMessage()));
        }
        // Reached only after one of the caught exceptions.
        return "redirect:/__admin/pages/" + slug + "/edit";
    }

    /**
     * Rename a page to the slug {@code to}. Renaming a published page served at
     * {@code /<slug>} moves that public address, so it takes the authority to
     * publish ({@code DISABLE_PAGES}, and {@code APPROVE_PAGES} when the site
     * requires review); a draft is renamed with {@code EDIT_PAGES} alone.
     */
    @PostMapping("/__admin/pages/{slug}/rename")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    public String rename(@PathVariable String slug,
                         @RequestParam(required = false) String to,
                         RedirectAttributes redirect) {
        Site site = boundTenancy();
        // A missing or whitespace-only target becomes "", which is passed to writer.rename unless
        // it equals slug.
        String target = to == null ? "" : to.trim();
        try {
            Page page = pages.find(site.id(), slug).orElseThrow(
                    () -> new PageAuthoringException("no-such-page", "no such page: " + slug));
            // Only a published page whose path is exactly "/" + slug is guarded. A published page
            // served at another path is renamed with EDIT_PAGES alone.
            boolean movesPublicAddress = !page.draft() && ("/" + slug).equals(page.path());
            // The permission check runs before the no-op check, so even renaming to the same slug
            // reports the refusal.
            if (movesPublicAddress && (!authz.may("DISABLE_PAGES")
                    || (site.editorial().requiresReview() && !authz.may("APPROVE_PAGES")))) {
                redirect.addFlashAttribute("error", message("op.pages.rename.needsPublish",
                        "This page is published at /" + slug + ", and renaming it moves that address. "
                        + "Ask someone who may publish pages to rename it."));
                return "redirect:/__admin/pages/" + slug + "/edit";
            }
            // Same slug: redirect with no write and no flash.
            if (target.equals(slug)) {
                return "redirect:/__admin/pages/" + slug + "/edit";
            }
            writer.rename(site.id(), slug, target);
            redirect.addFlashAttribute("flash",
                    messages.getMessage("op.pages.rename.done", new Object[]{slug, target}, "Renamed.",
                            LocaleContextHolder.getLocale()));
            // After a successful rename, the edit page lives under the new slug.
            return "redirect:/__admin/pages/" + target + "/edit";
        } catch (PageAuthoringException ex) {
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
            // On failure the page keeps its old slug, so stay there.
            return "redirect:/__admin/pages/" + slug + "/edit";
        }
    }

    /**
     * Delete a page. Deleting a published page takes it off the site, so it
     * takes the user who may publish (and, when the site requires review,
     * approve). A draft page is deleted with {@code EDIT_PAGES} alone. A page
     * with pending review work is not deleted.
     */
    @PostMapping("/__admin/pages/{slug}/delete")
    @PreAuthorize("@authz.may('EDIT_PAGES')")
    public String delete(@PathVariable String slug, RedirectAttributes redirect) {
        Site site = boundTenancy();
        try {
            Page page = pages.find(site.id(), slug).orElseThrow(
                    () -> new PageAuthoringException("no-such-page", "no such page: " + slug));
            // Unlike rename, any published page is guarded here, whatever its path.
            if (!page.draft()
                    && (!authz.may("DISABLE_PAGES")
                    || (site.editorial().requiresReview() && !authz.may("APPROVE_PAGES")))) {
                redirect.addFlashAttribute("error", message("op.pages.delete.needsPublish",
                        "This page is published. Deleting it takes it off the site, which needs the "
                        + "permission to publish pages."));
                return "redirect:/__admin/pages/" + slug + "/edit";
            }
            // Refuse rather than destroy pending review work on the page.
            if (writer.hasPendingWork(site.id(), slug)) {
                redirect.addFlashAttribute("error", message("op.pages.delete.pending",
                        "This page has pending review work. Resolve it before deleting the page."));
                return "redirect:/__admin/pages/" + slug + "/edit";
            }
            // Reached only when both refusals above have passed.
            writer.delete(site.id(), slug);
            redirect.addFlashAttribute("flash",
                    messages.getMessage("op.pages.delete.done", new Object[]{slug}, "Deleted.",
                            LocaleContextHolder.getLocale()));
            return "redirect:/__admin/pages";
        } catch (PageAuthoringException ex) {
            redirect.addFlashAttribute("error", message("op.pages.error." + ex.code(), ex.getMessage()));
            // Errors go to the list, not the edit page, since the page may not exist.
            return "redirect:/__admin/pages";
        }
    }

    private String message(String code, String fallback) {
        return messages.getMessage(code, null, fallback,
                LocaleContextHolder.getLocale());
    }

    /**
     * The bound tenancy from the site resolver -- never from any form field: an
     * operator acts on the tenancy they are served from.
     */
    private Site boundTenancy() {
        // The tenancy comes only from the resolver. With none bound, the request fails with 400.
        return siteResolver.current().orElseThrow(() ->
            new ResponseStatusException(HttpStatus.BAD_REQUEST, "no bound tenancy"));
    }
}
