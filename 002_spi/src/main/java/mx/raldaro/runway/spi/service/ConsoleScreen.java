package mx.raldaro.runway.spi.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as a plugin-contributed operator screen rendered inside the operator layout.
 *
 * <p>The screen provides:
 * <ul>
 *   <li>{@value #CONTENT_TEMPLATE} (model attribute) — the path of the template rendered into the
 *       layout's content area.</li>
 *   <li>{@value #PAGE_TITLE_KEY} (model attribute) — a message key for the browser page title.</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConsoleScreen {

	/** View name of the shared console layout. */
	String LAYOUT_VIEW = "operator/op-layout";

	/** Model attribute carrying the path of the template to render into the layout content area. */
	String CONTENT_TEMPLATE = "contentTemplate";

	/** Model attribute carrying a message key for the browser page title. */
	String PAGE_TITLE_KEY = "pageTitleKey";
}
