package mx.raldaro.runway.page;

/**
 * One language-switcher entry: the locale code, its display label, the URL
 * to the same page in that locale, and whether it is the locale currently
 * being served.
 */
public record LocaleOption(String code, String label, String url, boolean current) {}
