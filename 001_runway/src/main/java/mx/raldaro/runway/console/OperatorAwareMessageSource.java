package mx.raldaro.runway.console;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import mx.raldaro.runway.i18n.SiteAwareMessageSource;
import mx.raldaro.runway.spi.service.Messages;
import mx.raldaro.runway.web.RequestPaths;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A MessageSource that delegates to {@link OperatorMessageSource} on operator
 * requests and to the {@link SiteAwareMessageSource} everywhere else — site
 * requests, requests flagged with {@link #SITE_MESSAGES_ATTRIBUTE}, and reads
 * outside a web request. It is the context's {@code messageSource}, so Thymeleaf's {@code #{...}}
 * resolves through it, and the SPI's {@link Messages} for plugins.
 */
@Component("messageSource")
@Qualifier("operatorAwareMessageSource")
public class OperatorAwareMessageSource implements MessageSource, Messages {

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

    /** A message of the named site, whatever the current request. */
    @Override
    public String site(String key, Locale locale, String siteId, String fallback, Object... args) {
        return siteMessages.message(siteId, key, locale, fallback, args);
    }

    /** A message of the console bundle, in the current request's locale. */
    @Override
    public String console(String key, String fallback, Object... args) {
        return operatorMessages.getMessage(key, args, fallback, LocaleContextHolder.getLocale());
    }
}
