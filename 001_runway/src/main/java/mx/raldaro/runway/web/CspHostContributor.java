package mx.raldaro.runway.web;

import java.util.List;

/**
 * Host (application) hook that contributes additional entries to the
 * platform CSP.
 */
public interface CspHostContributor {

    /**
     * @return additional CSP entries contributed by the application
     */
    List<String> cspHosts();
}
