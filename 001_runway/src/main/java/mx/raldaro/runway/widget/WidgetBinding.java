/*
 * A record for one anchor that WidgetScanner finds; its anchor id keys the rendered fragment map.
 */
package mx.raldaro.runway.widget;

/**
 * One widget anchor found in a template: the element's {@code id} and the
 * {@code data-widget="{type}/{instance}"} it carries.
 *
 * @param anchorId the anchor element's id, the key of the rendered fragment
 * @param type the widget type, the {@code ContentWidget} key
 * @param instanceId the placed instance
 */
public record WidgetBinding(String anchorId, String type, String instanceId) {

  /** The {@code data-widget} value, {@code type/instance}. */
  public String dataWidget() {
    // Type "gallery" with instance "main" gives "gallery/main", the same form
    // WidgetInstanceConfigService uses as its file key.
    return type + "/" + instanceId;
  }
}
