package mx.raldaro.runway.plugin;

import mx.raldaro.runway.spi.model.Realm;

/** A plugin's card declaration: its {@link Realm}, order, fragment and permission. */
public record PluginCardDecl(Realm realm, int order, String fragment, String permission) {
}
