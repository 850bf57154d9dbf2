/*
 * Holds the console host list that the binder fills from configuration, storing it with no parsing
 * or checks.
 */
package mx.raldaro.runway.web;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the operator console answers, bound from {@code runway.console.*}.
 *
 * <p>{@code hosts} lists the only host names (bare, or as {@code https://host:port}) that may serve
 * the operator console. Empty (the default): the server's own address, unbound names and the default
 * site's hosts serve it, and every other site's host is refused.
 */
@ConfigurationProperties("runway.console")
public class ConsoleHostProperties {

    /**
     * Starts as an empty, mutable list, so with nothing configured the empty-list default
     * described above applies.
     */
    private List<String> hosts = new ArrayList<>();

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
