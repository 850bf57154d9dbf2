package mx.raldaro.runway.recovery;

import mx.raldaro.runway.spi.model.Realm;

/**
 * A live password-reset request: identified by its {@code tokenHash}, and self-contained for
 * redemption — which account it targets, and for a tenant request which site issued it, so the
 * redemption can re-check the scope.
 */
public record RecoveryToken(
    String tokenHash,
    Realm realm,
    /** Site the request was made from; {@code null} for a console-realm request. */
    String siteId,
    String principalId,
    String username,
    /** Epoch millis after which the token is dead. */
    long expiresEpochMs) {

  /** {@code true} while {@code nowEpochMs} is before expiry — the instant itself is rejected. */
  public boolean isValidAt(long nowEpochMs) {
    // For example, with an expiry of 3_600_000 the token is valid at 3_599_999 and dead at
    // 3_600_000.
    return nowEpochMs < expiresEpochMs;
  }
}
