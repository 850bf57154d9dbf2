package mx.raldaro.runway.demo;

import java.util.List;
import java.util.Objects;

import mx.raldaro.runway.site.SiteStore;
import mx.raldaro.runway.wizard.ActiveModeCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Optionally auto-installs ONE bundled demo once the application is ready, strictly opt-in (unset
 * {@code runway.demo.first-run.id} = nothing installed). A configured demo is installed only when its id
 * and a master password are set, and an existing site with that id is skipped — so an instance with the
 * site already there is a no-op. A failure is logged, never fatal.
 */
@Component
@Conditional(ActiveModeCondition.class)
public class FirstRunDemoInstaller {

  private static final Logger log = LoggerFactory.getLogger(FirstRunDemoInstaller.class);

  private final DemoSiteInstaller installer;
  private final SiteStore sites;
  private final String demoId;
  private final String masterUsername;
  private final String masterPassword;
  private final String host;

  /**
   * Unset properties arrive as empty strings, except master-username, which defaults to "demo".
   */
  public FirstRunDemoInstaller(
      DemoSiteInstaller installer,
      SiteStore sites,
      @Value("${runway.demo.first-run.id:}") String demoId,
      @Value("${runway.demo.first-run.master-username:demo}") String masterUsername,
      @Value("${runway.demo.first-run.master-password:}") String masterPassword,
      @Value("${runway.demo.first-run.host:}") String host) {
    this.installer = Objects.requireNonNull(installer, "installer");
    this.sites = Objects.requireNonNull(sites, "sites");
    this.demoId = demoId;
    this.masterUsername = masterUsername;
    this.masterPassword = masterPassword;
    this.host = host;
  }

  /**
   * Runs once after the context has fully started.
   */
  @EventListener(ApplicationReadyEvent.class)
  public void installConfiguredDemo() {
    if (demoId == null || demoId.isBlank()) {
      return; // opt-in: nothing configured, nothing installed (the default)
    }
    String id = demoId.trim();
    // Checked before the password, so an instance that already has the site stays quiet even
    // without a password configured.
    if (sites.exists(id)) {
      log.info("first-run demo '{}' already present — skipping", id);
      return;
    }
    if (masterPassword == null || masterPassword.isBlank()) {
      log.warn("runway.demo.first-run.id='{}' is set but no master-password is configured — not installing", id);
      return;
    }
    try {
      // Only one host can be configured; a blank value keeps the descriptor's hosts.
      List<String> hosts = (host == null || host.isBlank()) ? List.of() : List.of(host.trim());
      // Passes false, but a descriptor marked default still becomes the platform default. The
      // outcome is ignored; install re-checks existence itself.
      installer.install(id, hosts, masterUsername, masterPassword, false);
    } catch (RuntimeException e) {
      log.error("first-run install of demo '{}' failed", id, e);
    }
  }
}
