package mx.raldaro.runway.recovery;

import jakarta.mail.MessagingException;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import mx.raldaro.runway.console.OperatorMessageSource;
import mx.raldaro.runway.log.AppActivityLog;
import mx.raldaro.runway.log.SiteLogService;
import mx.raldaro.runway.mail.PlatformMailer;
import mx.raldaro.runway.security.AppUserStore;
import mx.raldaro.runway.security.SiteUserStore;
import mx.raldaro.runway.security.TenantMasterStore;
import mx.raldaro.runway.security.User;
import mx.raldaro.runway.spi.model.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * The unattended password-recovery engine. Walks the stored users of the matching realm and
 * e-mails a fresh single-use link to every enabled account whose recovery address matches the
 * request; on that link an anonymous visitor resets the password.
 *
 * <ul>
 *   <li><strong>No enumeration.</strong> The {@code request} methods return nothing, so the caller
 *       cannot tell whether anything was mailed.
 *   <li><strong>Scoping is re-checked at redemption.</strong> A token carries realm + site; a reset
 *       only lands if that scope matches and the account still exists and is enabled.
 * </ul>
 */
@Service
public class PasswordRecoveryService {

  private static final Logger log = LoggerFactory.getLogger(PasswordRecoveryService.class);

  /** Lifetime of an emailed reset link. */
  static final Duration TOKEN_TTL = Duration.ofHours(1);

  /** Result of redeeming a recovery link. */
  public enum ResetOutcome {
    /** Password replaced. */
    OK,
    /** Token unknown, expired, already used or out of scope. */
    INVALID_TOKEN,
    /** Valid token but the account is gone or disabled. */
    ACCOUNT_UNAVAILABLE
  }

  private final AppUserStore appUsers;
  private final SiteUserStore siteUsers;
  private final TenantMasterStore tenantMasters;
  private final RecoveryTokenStore tokens;
  private final PlatformMailer mailer;
  private final PasswordEncoder encoder;
  private final OperatorMessageSource messages;
  private final AppActivityLog activity;
  private final SiteLogService siteLog;

  /** Builds the service without audit logging. */
  public PasswordRecoveryService(
      AppUserStore appUsers,
      SiteUserStore siteUsers,
      TenantMasterStore tenantMasters,
      RecoveryTokenStore tokens,
      PlatformMailer mailer,
      PasswordEncoder encoder,
      OperatorMessageSource messages) {
    // With null loggers, audit skips recording. Mail and reset behave the same.
    this(appUsers, siteUsers, tenantMasters, tokens, mailer, encoder, messages, null, null);
  }

  @Autowired
  public PasswordRecoveryService(
      AppUserStore appUsers,
      SiteUserStore siteUsers,
      TenantMasterStore tenantMasters,
      RecoveryTokenStore tokens,
      PlatformMailer mailer,
      PasswordEncoder encoder,
      OperatorMessageSource messages,
      AppActivityLog activity,
      SiteLogService siteLog) {
    this.activity = activity;
    this.siteLog = siteLog;
    this.appUsers = appUsers;
    this.siteUsers = siteUsers;
    this.tenantMasters = tenantMasters;
    this.tokens = tokens;
    this.mailer = mailer;
    this.encoder = encoder;
    this.messages = messages;
  }

  /** Whether the reset e-mail can be sent: {@code false} while no platform mail account exists. */
  public boolean isAvailable() {
    return mailer.isConfigured();
  }

  /**
   * Console-realm request: mails a link to every console account whose {@linkplain
   * User#recoveryEmail recovery e-mail} is {@code email}. The caller cannot tell whether anything
   * was mailed.
   *
   * @param linkFor maps the issued token to the absolute reset link
   */
  public void requestApp(
      String email, String brand, Function<String, String> linkFor, Locale locale) {
    // An unconfigured mailer and a blank address both end silently, exactly like an address with
    // no match.
    if (!guard(email)) {
      return;
    }
    String needle = normalizeEmail(email);
    // Every matching account gets its own token and mail. Several accounts may share one recovery
    // address.
    for (User user : appUsers.list()) {
      if (matches(user, needle)) {
        sendLink(Realm.APPLICATION, null, user, brand, linkFor, locale);
      }
    }
  }

  /**
   * Tenant-realm request for {@code siteId}: mails a link to every site sub-user whose recovery
   * e-mail is {@code email}, plus every matching tenant-superadmin assigned to the site, each
   * principal at most once. Same no-enumeration contract as {@link #requestApp}.
   */
  public void requestTenant(
      String siteId, String email, String brand, Function<String, String> linkFor,
      Locale locale) {
    if (siteId == null || siteId.isBlank() || !guard(email)) {
      return;
    }
    String needle = normalizeEmail(email);
    // Dedup is by principalId across both lists. A principal that is both a sub-user and an
    // assigned master gets one link, from the sub-user pass.
    Set<String> mailed = new HashSet<>();
    for (User user : siteUsers.list(siteId)) {
      // mailed.add runs only after matches succeeds, so non-matching users never occupy the set.
      if (matches(user, needle) && mailed.add(user.principalId())) {
        sendLink(Realm.TENANT, siteId, user, brand, linkFor, locale);
      }
    }
    for (User master : tenantMasters.assignedTo(siteId)) {
      if (matches(master, needle) && mailed.add(master.principalId())) {
        sendLink(Realm.TENANT, siteId, master, brand, linkFor, locale);
      }
    }
  }

  /** Common request preconditions: configured mail and a non-blank address. */
  private boolean guard(String email) {
    if (!mailer.isConfigured()) {
      log.warn(
          "password recovery requested but the platform mail account is not configured — no link sent");
      return false;
    }
    // null, empty and whitespace-only addresses all fail here.
    return normalizeEmail(email) != null;
  }

  private void sendLink(
      Realm realm, String siteId, User user, String brand, Function<String, String> linkFor,
      Locale locale) {
    // Disabled accounts get no token, mail or audit entry.
    if (!user.enabled()) {
      return; // disabled accounts get no link
    }
    // The token is stored before the mail goes out. A failed send still leaves a live token until
    // TOKEN_TTL passes.
    String token = tokens.issue(realm, siteId, user.principalId(), user.username(), TOKEN_TTL,
        System.currentTimeMillis());
    String link = linkFor.apply(token);
    // toHours truncates. One hour prints 1, and a 90-minute TTL would also print 1.
    long hours = TOKEN_TTL.toHours();
    String subject = messages.getMessage("recovery.email.subject", new Object[] {brand},
        "Reset your password", locale);
    // The arguments are ordered username, brand, link, hours. A localized body must reference them
    // in that order.
    String body = messages.getMessage("recovery.email.body",
        new Object[] {user.username(), brand, link, hours},
        "We received a request to reset the password for \"" + user.username() + "\" on " + brand
            + ".\n\nTo choose a new password, open this link:\n" + link + "\n\nThe link expires in "
            + hours + " hour(s). If you did not request this, ignore this email — your password"
            + " will not change.\n",
        locale);
    try {
      // Only MessagingException is caught. A failed send is logged and audited but not reported to
      // the requester.
      mailer.send(user.recoveryEmail(), subject, body);
      log.info("password-recovery link emailed for {} account '{}'", realm, user.username());
      audit(realm, siteId, user.username(), "recovery.requested", "link emailed");
    } catch (MessagingException e) {
      log.warn("password-recovery link send failed for account '{}': {}", user.username(),
          e.toString());
      audit(realm, siteId, user.username(), "recovery.requested", "link not sent: mail failed");
    }
  }

  /** Records to the console activity log or the site log, whichever the realm uses, if present. */
  private void audit(Realm realm, String siteId, String username, String action, String detail) {
    if (realm == Realm.APPLICATION) {
      if (activity != null) {
        activity.record(username, action, detail);
      }
    } else if (siteLog != null && siteId != null) {
      siteLog.audit(siteId, username, action, detail);
    }
  }

  /** Whether {@code token} is a live request for the console realm (controller pre-flight). */
  public Optional<RecoveryToken> validateApp(String token) {
    return validate(token, Realm.APPLICATION, null);
  }

  /** Whether {@code token} is a live request for {@code siteId} (controller pre-flight). */
  public Optional<RecoveryToken> validateTenant(String token, String siteId) {
    return validate(token, Realm.TENANT, siteId);
  }

  /** Redeems {@code token} and sets {@code newPassword} on its console account. */
  public ResetOutcome resetApp(String token, String newPassword) {
    return reset(token, Realm.APPLICATION, null, newPassword);
  }

  /** Redeems {@code token} for {@code siteId} and sets {@code newPassword} on its account. */
  public ResetOutcome resetTenant(String token, String siteId, String newPassword) {
    return reset(token, Realm.TENANT, siteId, newPassword);
  }

  private Optional<RecoveryToken> validate(String token, Realm realm, String siteId) {
    return tokens.peek(token, System.currentTimeMillis())
        .filter(t -> inScope(t, realm, siteId));
  }

  private ResetOutcome reset(String token, Realm realm, String siteId, String newPassword) {
    // One timestamp serves both reads, so expiry is judged at a single instant.
    long now = System.currentTimeMillis();
    // Peek-scope first so a token replayed against the wrong realm/site is NOT consumed.
    if (tokens.peek(token, now).filter(t -> inScope(t, realm, siteId)).isEmpty()) {
      return ResetOutcome.INVALID_TOKEN;
    }
    // Scope is re-checked on the consumed token as well as on the peeked one.
    Optional<RecoveryToken> grant = tokens.consume(token, now)
        .filter(t -> inScope(t, realm, siteId));
    if (grant.isEmpty()) {
      // Expired or consumed between the two reads: single-use, deny.
      return ResetOutcome.INVALID_TOKEN;
    }
    return apply(grant.get(), newPassword);
  }

  private ResetOutcome apply(RecoveryToken grant, String newPassword) {
    // At this point the token is already consumed. An unavailable account therefore also burns the
    // link.
    String hash = encoder.encode(newPassword);
    if (grant.realm() == Realm.APPLICATION) {
      Optional<User> user =
          appUsers.findByPrincipalId(grant.principalId()).filter(User::enabled);
      if (user.isEmpty()) {
        return ResetOutcome.ACCOUNT_UNAVAILABLE;
      }
      appUsers.save(user.get().withPasswordHash(hash));
      log.info("password reset via recovery for APPLICATION account '{}'", grant.username());
      audit(Realm.APPLICATION, null, grant.username(), "recovery.completed",
          "password reset by email link");
      return ResetOutcome.OK;
    }
    String siteId = grant.siteId();
    // Sub-users are searched before assigned masters, the same order used when mailing. A master
    // no longer assigned to this site is not found.
    Optional<User> subUser = byPrincipalId(siteUsers.list(siteId), grant.principalId());
    if (subUser.isPresent()) {
      siteUsers.save(siteId, subUser.get().withPasswordHash(hash));
      log.info("password reset via recovery for TENANT sub-user '{}' of site '{}'",
          grant.username(), siteId);
      audit(Realm.TENANT, siteId, grant.username(), "recovery.completed",
          "password reset by email link");
      return ResetOutcome.OK;
    }
    Optional<User> master = byPrincipalId(tenantMasters.assignedTo(siteId), grant.principalId());
    if (master.isPresent()) {
      tenantMasters.save(master.get().withPasswordHash(hash));
      log.info("password reset via recovery for tenant-superadmin '{}' (via site '{}')",
          grant.username(), siteId);
      audit(Realm.TENANT, siteId, grant.username(), "recovery.completed",
          "password reset by email link");
      return ResetOutcome.OK;
    }
    return ResetOutcome.ACCOUNT_UNAVAILABLE;
  }

  private static Optional<User> byPrincipalId(List<User> users, String principalId) {
    return users.stream()
        .filter(u -> u.principalId().equals(principalId) && u.enabled())
        .findFirst();
  }

  private static boolean inScope(RecoveryToken token, Realm realm, String siteId) {
    if (token.realm() != realm) {
      return false;
    }
    // Console tokens match on realm alone. siteId is ignored.
    if (realm != Realm.TENANT) {
      return true;
    }
    // A null siteId argument never matches, even when the token's siteId is also null.
    return siteId != null && siteId.equals(token.siteId());
  }

  private static boolean matches(User user, String needleEmail) {
    String email = user.recoveryEmail();
    // The stored address is trimmed and compared case-insensitively against the already
    // lower-cased needle.
    return email != null && !email.isBlank() && email.trim().equalsIgnoreCase(needleEmail);
  }

  private static String normalizeEmail(String email) {
    if (email == null) {
      return null;
    }
    String trimmed = email.trim();
    // Locale.ROOT keeps lower-casing independent of the default locale.
    return trimmed.isEmpty() ? null : trimmed.toLowerCase(Locale.ROOT);
  }
}
