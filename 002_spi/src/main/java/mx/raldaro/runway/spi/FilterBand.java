package mx.raldaro.runway.spi;

/**
 * The ordered bands a request filter may be placed in. Each band records whether
 * third-party plugins may contribute filters to it.
 */
public enum FilterBand {

	/** Filters over the raw incoming request. */
	EDGE_INGRESS(true),

	/** Filters over the outgoing response. */
	EDGE_EGRESS(true),

	/** Tenant isolation. */
	TENANT(true),

	/** Request hardening: CSRF, authentication and authorization. */
	SECURITY(false),

	/** Application-level decorators. */
	APPLICATION(true);

	/**
	 * Fixed per constant at declaration. SECURITY is the only band closed to third-party filters.
	 */
	private final boolean contributable;

	FilterBand(boolean contributable) {
		this.contributable = contributable;
	}

	/**
	 * Whether a third-party plugin may place a filter in this band.
	 * Only {@link #SECURITY} answers {@code false}.
	 */
	public boolean contributable() {
		return contributable;
	}

}
