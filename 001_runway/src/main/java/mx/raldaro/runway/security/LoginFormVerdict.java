package mx.raldaro.runway.security;

/**
 * The {@link LoginFormGuard}'s decision on a login-form POST.
 */
public enum LoginFormVerdict {

    /** The request goes on to the credential check. */
    ALLOW,

    /** The request is turned away before its credentials are looked at. */
    REJECT
}
