package mx.raldaro.runway.plugin;

import mx.raldaro.runway.spi.model.Realm;

/**
 * A menu item a plugin declares for the host's navigation, in a realm and region, guarded by
 * {@code permission}.
 */
public record PluginMenuDecl(Realm realm, String region, int order, String label, String path,
                             String permission, String icon) {
}
