package mx.raldaro.runway.spi.service;

/** Service interface for a plugin's authorization checks against the current user's permissions. */
public interface AccessCheck {

	/** Bean name this service is exposed as. */
	String BEAN_NAME = "authz";

	/**
	 * Is the current user permitted for the named permission?
	 *
	 * @param permission permission token
	 * @return {@code true} when it is allowed
	 */
	boolean may(String permission);

}
