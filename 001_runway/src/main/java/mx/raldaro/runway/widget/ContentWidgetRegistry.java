/*
 * Holds the widget beans in a read-only map keyed by type, built through ContributionGuard. It
 * renders one widget by type, with the guard standing in an empty fragment for failures and null
 * results.
 */
package mx.raldaro.runway.widget;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import mx.raldaro.runway.plugin.ContributionGuard;
import mx.raldaro.runway.spi.ContentWidget;
import mx.raldaro.runway.spi.model.RenderFragment;
import mx.raldaro.runway.spi.model.WidgetView;

import org.springframework.stereotype.Component;

/**
 * Indexes the {@link ContentWidget} beans by {@link ContentWidget#key()} (the widget type of a
 * {@code data-widget} anchor) and renders them. The index is built by the
 * {@link ContributionGuard}, which also guards every render ({@link ContributionGuard.Axis#WIDGET}).
 */
@Component
public class ContentWidgetRegistry {

  private final Map<String, ContentWidget> byKey;
  private final ContributionGuard guard;

  public ContentWidgetRegistry(List<ContentWidget> widgets, ContributionGuard guard) {
    this.guard = guard;
    // How duplicate keys are handled is decided by guard.index; the wrapper here only makes the
    // map read-only.
    this.byKey = Collections.unmodifiableMap(guard.index("ContentWidget", widgets, ContentWidget::key));
  }

  /**
   * The fragment of the widget of {@code type} for {@code view}. Never null: an unknown type, a
   * failed render or a null result gives an empty fragment.
   */
  public RenderFragment render(String type, WidgetView view) {
    ContentWidget widget = byKey.get(type);
    if (widget == null) {
      // An unknown type returns early, without going through the guard.
      return RenderFragment.empty();
    }
    return guard.callNonNull(widget, ContributionGuard.Axis.WIDGET, type,
        () -> widget.render(view), RenderFragment::empty);
  }
}
