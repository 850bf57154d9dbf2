package mx.raldaro.runway.web;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Reverse-proxy trust configuration, bound from {@code runway.proxy.*}.
 *
 * <p>{@code forwardedHeaders} is the switch for honouring forwarded headers
 * (default on); {@code trustedCidrs} lists the CIDR ranges of peers trusted to
 * set them (default empty).
 */
@ConfigurationProperties("runway.proxy")
public class RunwayProxyProperties {

    private boolean forwardedHeaders = true;

    /**
     * With the default empty list no peer is in the trusted list, even while forwardedHeaders is
     * on.
     */
    private List<String> trustedCidrs = new ArrayList<>();

    /** Whether trusted peers' forwarded headers are honoured at all. */
    public boolean isForwardedHeaders() {
        return forwardedHeaders;
    }

    public void setForwardedHeaders(boolean forwardedHeaders) {
        this.forwardedHeaders = forwardedHeaders;
    }

    /** The trusted-peer CIDR ranges. */
    public List<String> getTrustedCidrs() {
        return trustedCidrs;
    }

    public void setTrustedCidrs(List<String> trustedCidrs) {
        // The list is stored as given, without copying or null checks.
        this.trustedCidrs = trustedCidrs;
    }
}
