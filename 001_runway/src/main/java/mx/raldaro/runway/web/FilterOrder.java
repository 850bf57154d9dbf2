/*
 * Holds the order values of the core servlet filters in one place. Lower values run earlier, so
 * the chain starts with forwarded-header handling and protection at the very top, then the access
 * log (-500), bandwidth, site metrics and compression in the negatives, the site group between 50
 * and 70, security at 100 and endpoint dispatch near the very end.
 */
package mx.raldaro.runway.web;

import org.springframework.core.Ordered;

/**
 * Named {@link Ordered} values for the core servlet filter chain, kept in one table so nothing else hard-codes a
 * filter order.
 */
public final class FilterOrder {

    /** Trusted forwarded-header handling, ahead of every other filter. */
    public static final int CORE_FORWARDED = Ordered.HIGHEST_PRECEDENCE;

    public static final int CORE_PROTECTION = Ordered.HIGHEST_PRECEDENCE + 1;

    public static final int CORE_BANDWIDTH = -300;

    public static final int CORE_SITE_METRICS = -290;

    public static final int CORE_COMPRESSION = -200;

    /**
     * Derived from compression: -200 + 40 = -160. Head injection then follows at -150.
     */
    public static final int CORE_CSP_FINALIZE = CORE_COMPRESSION + 40;

    public static final int CORE_HEAD_INJECTION = CORE_CSP_FINALIZE + 10;

    public static final int CORE_SITE_CONTEXT = 50;

    public static final int CORE_SITE_HEALTH = CORE_SITE_CONTEXT + 5;

    public static final int CORE_SITE_RELOAD = CORE_SITE_CONTEXT + 6;

    public static final int CORE_CONSOLE_HOST = CORE_SITE_CONTEXT + 7;

    public static final int CORE_ROUTE_FORM_CAPTURE = CORE_SITE_CONTEXT + 8;

    public static final int CORE_SUSPENDED_SITE = 60;

    public static final int CORE_QUARANTINED_SITE = 65;

    public static final int CORE_ESSENTIAL_FLOOR = 67;

    /**
     * Listed out of numeric order: maintenance (68) and bandwidth limit (69), declared below, both
     * run before this 70.
     */
    public static final int CORE_EDGE_MODE = 70;

    public static final int CORE_MAINTENANCE = 68;

    public static final int CORE_BANDWIDTH_LIMIT = 69;

    public static final int CORE_SECURITY = 100;

    public static final int CORE_ENDPOINT_DISPATCH = Ordered.LOWEST_PRECEDENCE - 100;

    public static final int CORE_ACCESS_LOG = -500;

    public static final int CORE_FORM_CONTENT = 59;

    private FilterOrder() {}
}
