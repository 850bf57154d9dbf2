package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A MessageSource that delegates to {@link OperatorMessageSource} on operator
 * requests and to the {@link SiteAwareMessageSource} everywhere else — site
 * requests, requests flagged with {@link #SITE_MESSAGES_ATTRIBUTE}, and reads
 * outside a web request.
 */
@Component
public class OperatorAwareMessageSource implements MessageSource {

    /**
     * The request attribute whose {@code TRUE} value marks a request as
     * site-surface, so its lookups go to the site-aware chain.
     */
    public static final String SITE_MESSAGES_ATTRIBUTE = "mx.raldaro.runway.render.siteMessages";

    private final OperatorMessageSource operatorMessages;
    private final SiteAwareMessageSource siteMessages;

    public OperatorAwareMessageSource(OperatorMessageSource operatorMessages, SiteAwareMessageSource siteMessages) {
        this.operatorMessages = operatorMessages;
        this.siteMessages = siteMessages;
    }

    /**
     * Chosen on every call, not cached, because this one bean serves both operator and site
     * requests.
     */
    private MessageSource current() {
        return isOperatorRequest() ? operatorMessages : siteMessages;
    }

    private static boolean isOperatorRequest() {
        // Only a servlet request can be classified. Any other request context falls through to the
        // site chain.
        if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes) {
            HttpServletRequest request = attributes.getRequest();
            // A request flagged as site-surface always reads the site chain.
            if (Boolean.TRUE.equals(request.getAttribute(SITE_MESSAGES_ATTRIBUTE))) {
                return false;
            }
            // The same classification the locale resolver uses, so messages and locale agree on
            // which surface a request is.
            return OperatorPaths.isOperatorRequest(RequestPaths.normalized(request));
        }
        // Background threads and non-web contexts use the site-aware chain.
        return false;
    }

    @Override
    public String getMessage(String code, Object[] args, String defaultMessage, Locale locale) {
        return current().getMessage(code, args, defaultMessage, locale);
    }

    @Override
    public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
        return current().getMessage(code, args, locale);
    }

    @Override
    public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
        return current().getMessage(resolvable, locale);
    }
}
