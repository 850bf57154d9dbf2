package mx.raldaro.runway.protect;

/**
 * Default {@link EdgeGuard}: allows everything. Runway imposes no edge
 * policy of its own.
 */
public final class PermissiveEdgeGuard implements EdgeGuard {

    @Override
    public EdgeVerdict check(EdgeRequest request) {
        // Returns the shared pass instance, so nothing is allocated per request.
        return EdgeVerdict.pass();
    }
}
