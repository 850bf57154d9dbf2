package mx.raldaro.runway.console;

import mx.raldaro.runway.web.AppRealmPaths;
import mx.raldaro.runway.web.TenantConsolePaths;

/**
 * Classifies a request path as operator-shell or site surface — the single
 * definition shared by the message-source chain and the
 * {@code OperatorLocaleResolver}, so the two never disagree.
 */
public final class OperatorPaths {

    private OperatorPaths() {
    }

    /**
     * {@code true} iff the (normalized) request path is an operator console page
     * or a tenant console page.
     */
    public static boolean isOperatorRequest(String path) {
        // Expects an already normalized path, as both callers pass. Either console kind counts as
        // operator.
        return AppRealmPaths.isOperatorConsole(path) || TenantConsolePaths.isConsolePage(path);
    }
}
