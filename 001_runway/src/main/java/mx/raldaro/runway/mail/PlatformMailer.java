/*
 * Sends one plain-text message through the SMTP account read from the platform settings on every
 * call, so a newly saved account applies at the next send. send checks that the account is
 * configured and funnels unchecked failures into MessagingException. deliver turns the settings
 * into Jakarta Mail session properties and resolves the sign-in secret: either a decrypted
 * password or an XOAUTH2 token fetched for this send. It then builds the message and sends it over
 * one transport connection.
 */
package mx.raldaro.runway.mail;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

import mx.raldaro.runway.crypto.SecretCipher;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;

import org.springframework.stereotype.Component;

/**
 * Sends the platform's own plain-text mail (password recovery, the settings page's test mail)
 * through the SMTP account saved in {@code platform.yml}. The account signs in with its password,
 * or, when its method is {@code oauth2}, with XOAUTH2 and a token from {@link OAuth2TokenClient}.
 * The stored secrets are decrypted with {@link SecretCipher} at send time.
 *
 * <p>Every failure is reported as a {@link MessagingException} (a missing token as its subclass
 * {@link OAuth2TokenClient.TokenException}), the one exception its callers handle.
 */
@Component
public class PlatformMailer {

    /**
     * Kept as strings because they go straight into the session Properties: 10 seconds to connect,
     * and 30 seconds for socket reads and writes.
     */
    private static final String CONNECT_TIMEOUT_MILLIS = "10000";
    private static final String IO_TIMEOUT_MILLIS = "30000";

    private final PlatformSettingsStore platform;
    private final SecretCipher cipher;
    private final OAuth2TokenClient tokens;

    public PlatformMailer(PlatformSettingsStore platform, SecretCipher cipher, OAuth2TokenClient tokens) {
        this.platform = platform;
        this.cipher = cipher;
        this.tokens = tokens;
    }

    /** Whether a mail account with at least a host and a sender address is saved. */
    public boolean isConfigured() {
        PlatformSettings.Smtp smtp = platform.get().smtp();
        return smtp != null && smtp.isConfigured();
    }

    /** Sends one plain-text UTF-8 message to {@code to} from the account's sender address. */
    public void send(String to, String subject, String body) throws MessagingException {
        // Read fresh here rather than held in a field, so each send uses the account as currently
        // saved.
        PlatformSettings.Smtp smtp = platform.get().smtp();
        if (smtp == null || !smtp.isConfigured()) {
            throw new MessagingException("The platform mail account is not configured.");
        }
        try {
            deliver(smtp, to, subject, body);
        } catch (MessagingException e) {
            // Rethrown unchanged so that a TokenException keeps its type. Only unchecked failures
            // are wrapped, which keeps MessagingException the single type callers see.
            throw e;
        } catch (RuntimeException e) {
            throw new MessagingException("Could not send the mail: " + e.getMessage(), e);
        }
    }

    private void deliver(PlatformSettings.Smtp smtp, String to, String subject, String body) throws MessagingException {
        // Boolean.TRUE.equals treats an unset flag as false.
        boolean ssl = Boolean.TRUE.equals(smtp.ssl());
        boolean starttls = Boolean.TRUE.equals(smtp.starttls());
        boolean auth = Boolean.TRUE.equals(smtp.auth());
        String host = smtp.host().strip();
        // Without a port, the usual one of the chosen transport security.
        int port = smtp.port() != null && smtp.port() > 0 ? smtp.port() : ssl ? 465 : starttls ? 587 : 25;

        Properties props = new Properties();
        props.put("mail.smtp.host", host);
        props.put("mail.smtp.port", String.valueOf(port));
        props.put("mail.smtp.auth", String.valueOf(auth));
        props.put("mail.smtp.ssl.enable", String.valueOf(ssl));
        // STARTTLS, once asked for, is required: no silent fallback to plain text.
        props.put("mail.smtp.starttls.enable", String.valueOf(starttls));
        props.put("mail.smtp.starttls.required", String.valueOf(starttls));
        // Has the TLS handshake check the server certificate against the host name.
        props.put("mail.smtp.ssl.checkserveridentity", "true");
        props.put("mail.smtp.connectiontimeout", CONNECT_TIMEOUT_MILLIS);
        props.put("mail.smtp.timeout", IO_TIMEOUT_MILLIS);
        props.put("mail.smtp.writetimeout", IO_TIMEOUT_MILLIS);

        // Both stay null when auth is off, so connect receives no credentials.
        String user = null;
        String secret = null;
        if (auth) {
            user = smtp.username() == null || smtp.username().isBlank() ? smtp.from().strip() : smtp.username().strip();
            if (smtp.usesOAuth2()) {
                // Limits sign-in to XOAUTH2, so the token passed as the password to connect is
                // presented as an OAuth2 bearer credential.
                props.put("mail.smtp.auth.mechanisms", "XOAUTH2");
                // The client secret is decrypted first, so a stored secret that cannot be
                // decrypted fails before any request to the token endpoint. A new token is fetched
                // on every send; none is cached.
                secret = tokens.fetch(new OAuth2TokenClient.Request(smtp.oauthTokenUrl(), smtp.oauthClientId(),
                        decrypt(smtp.oauthClientSecret(), "OAuth2 client secret"), smtp.oauthScope()));
            } else {
                secret = decrypt(smtp.password(), "SMTP password");
            }
        }

        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(smtp.from().strip(), true));
        // Both addresses are parsed strictly, so a malformed one throws AddressException, itself a
        // MessagingException. A null recipient is passed as an empty string rather than null.
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(to == null ? "" : to.strip(), true));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        message.setSentDate(new Date());
        // try-with-resources closes the transport even when sending fails. The message's
        // recipients, here only the TO address, are passed to sendMessage explicitly.
        try (Transport transport = session.getTransport("smtp")) {
            transport.connect(host, port, user, secret);
            transport.sendMessage(message, message.getAllRecipients());
        }
    }

    /** The stored secret in plain text; one that cannot be decrypted fails the send. */
    private String decrypt(String stored, String what) throws MessagingException {
        // A null or blank stored value passes through unchanged. For OAuth2 the token client then
        // reports the secret as missing, while a password login goes ahead with the value as
        // given.
        if (stored == null || stored.isBlank()) {
            return stored;
        }
        try {
            return cipher.decrypt(stored);
        } catch (RuntimeException e) {
            throw new MessagingException("The stored " + what + " cannot be decrypted: check runway.security.secret-key"
                    + " or enter it again.", e);
        }
    }
}
