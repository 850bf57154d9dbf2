package mx.raldaro.runway.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Issues a trusted-device remember-me credential after a successful login.
 */
public interface TrustedDeviceIssuer {

  /**
   * Remembers the device for the given scope when the request asks for it.
   *
   * @param request the login request
   * @param response the response that receives the credential
   * @param scope the protection scope the credential belongs to
   */
  void rememberIfRequested(
      HttpServletRequest request, HttpServletResponse response, ProtectionScope scope);
}
