/*
 * Sends mail through the SMTP account stored in platform settings to an in-memory GreenMail
 * server, whose only login is "mailer" with password "s3cret". Each test writes the SMTP entry
 * into a fresh temporary storage root, with the password already encrypted, and then builds a
 * PlatformMailer over that store. Delivery succeeds only when the mailer decrypts the stored value
 * back to the server's password. When decryption fails, the mailer must raise a MessagingException
 * before anything reaches the server.
 */
package mx.raldaro.runway.mail;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.nio.file.Path;

import mx.raldaro.runway.crypto.AesGcmSecretCipher;
import mx.raldaro.runway.platform.PlatformSettings;
import mx.raldaro.runway.platform.PlatformSettingsStore;
import mx.raldaro.runway.security.RunwaySecurityProperties;
import mx.raldaro.runway.storage.StorageLayout;
import mx.raldaro.runway.storage.StorageProperties;
import mx.raldaro.runway.storage.YamlStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Mail through the SMTP account saved in platform.yml, its password stored encrypted. */
class PlatformMailerTest {

    /**
     * A dynamic port avoids clashes with other servers. Each send signs in as "mailer", so the
     * decrypted password must equal "s3cret" exactly.
     */
    @RegisterExtension
    static final GreenMailExtension SMTP = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("noreply@runway.test", "mailer", "s3cret"));

    @TempDir
    Path root;

    /**
     * The storedPassword argument is written into platform.yml as it is, so callers pass
     * ciphertext. The secretKey argument is the key the mailer's own cipher decrypts with, which
     * lets a test pair a key with ciphertext made under another key.
     */
    private PlatformMailer mailer(String secretKey, String storedPassword) {
        StorageProperties storage = new StorageProperties();
        storage.setExternal(root);
        PlatformSettingsStore platform = new PlatformSettingsStore(StorageLayout.from(storage), new YamlStore());
        platform.update(s -> s.withSmtp(new PlatformSettings.Smtp("localhost", SMTP.getSmtp().getPort(), true,
                "mailer", storedPassword, "Runway <noreply@runway.test>", false, false)));
        return new PlatformMailer(platform, cipher(secretKey), new OAuth2TokenClient());
    }

    private static AesGcmSecretCipher cipher(String secretKey) {
        RunwaySecurityProperties security = new RunwaySecurityProperties();
        security.setSecretKey(secretKey);
        return new AesGcmSecretCipher(security);
    }

    @Test
    void mailReachesTheServerSignedInWithTheStoredPassword() throws Exception {
        // The password is encrypted and decrypted under the same key, so the mailer recovers
        // "s3cret". The body carries a non-ASCII "ñ" and a URL with a query, and both must arrive
        // unchanged.
        PlatformMailer mailer = mailer("key-one", cipher("key-one").encrypt("s3cret"));
        assertThat(mailer.isConfigured()).isTrue();

        mailer.send("alice@example.test", "Reset your password", "Open https://s1.test/reset?token=abc ñ");

        MimeMessage[] received = SMTP.getReceivedMessages();
        assertThat(received).hasSize(1);
        assertThat(received[0].getSubject()).isEqualTo("Reset your password");
        assertThat(received[0].getAllRecipients()[0].toString()).isEqualTo("alice@example.test");
        assertThat(received[0].getContent()).isEqualTo("Open https://s1.test/reset?token=abc ñ");
    }

    @Test
    void aSecretThatCannotBeDecryptedFailsAsAMessagingException() {
        // The ciphertext is made with "key-one", but the mailer decrypts with "key-two". The
        // failure must surface as a MessagingException, not as a cipher exception.
        PlatformMailer mailer = mailer("key-two", cipher("key-one").encrypt("s3cret"));

        assertThatThrownBy(() -> mailer.send("alice@example.test", "s", "b"))
                .isInstanceOf(MessagingException.class)
                .hasMessageContaining("cannot be decrypted");
        // The decryption failure stops the send before any connection delivers a message.
        assertThat(SMTP.getReceivedMessages()).isEmpty();
    }
}
