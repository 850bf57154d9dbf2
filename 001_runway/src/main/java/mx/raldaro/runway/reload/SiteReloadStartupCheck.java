package mx.raldaro.runway.reload;

import mx.raldaro.runway.web.RunwayProxyProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;

/**
 * Warns when the live-reload endpoint is armed while the proxy-trust gate it relies
 * on is unconfigured.
 *
 * <p>{@code /__reload} authorizes an operator by the network peer address — it must be
 * loopback. That works when this instance is exposed DIRECTLY. It is worse than it looks
 * when a reverse proxy fronts the instance AND originates upstream connections from
 * loopback: every proxied request arrives from {@code 127.0.0.1}, the gate passes, and
 * the bearer token becomes the only thing standing between the internet and cache eviction.
 * Warning here catches that misconfiguration at boot instead of in production.
 */
public class SiteReloadStartupCheck {

    private static final Logger log = LoggerFactory.getLogger(SiteReloadStartupCheck.class);

    private final ReloadProperties reload;
    private final RunwayProxyProperties proxy;

    public SiteReloadStartupCheck(ReloadProperties reload, RunwayProxyProperties proxy) {
        this.reload = reload;
        this.proxy = proxy;
    }

    /**
     * Runs once, when the application is ready; arming the endpoint later at runtime produces no
     * warning.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void warnIfTheLoopbackGateCannotBeTrusted() {
        // A disarmed endpoint needs no warning.
        if (!reload.active()) {
            return;
        }
        // Any configured CIDR counts as configured; the entries themselves are not inspected here.
        if (!proxy.getTrustedCidrs().isEmpty()) {
            log.info("Site reload endpoint armed at /__reload (loopback-only, token-gated).");
            return;
        }
        // Only warns; startup continues and the endpoint stays armed.
        log.warn("Site reload endpoint is armed at /__reload, but runway.proxy.trusted-cidrs is EMPTY. "
                + "Its loopback-only gate trusts the connection's peer address. That is correct for a "
                + "directly-exposed instance — but if a reverse proxy fronts this one AND originates "
                + "upstream connections from loopback (e.g. HAProxy 'source 127.0.0.1'), every proxied "
                + "request arrives from 127.0.0.1 and the gate will admit internet traffic, leaving only "
                + "the bearer token in front of it. If a proxy IS in front: set runway.proxy.trusted-cidrs "
                + "to the proxy's address so the real client address is resolved, or block /__reload at the "
                + "proxy, or unset runway.reload.token to disable the endpoint.");
    }
}
