/*
 * Tests the certificate helpers in b. The thumbprint test uses a fixed certificate parsed from
 * PEM. The ordering and first-valid-alias tests use throwaway self-signed EC certificates, with
 * validity windows set in days from one instant. Each helper takes parallel arrays, so an alias's
 * index picks its certificate.
 */
package es.zensavia.transport.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class bTest {

    // made with openssl for this test; its SHA-256 fingerprint is THUMBPRINT
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBfzCCASWgAwIBAgIUG9VYH+KbVpyeou7dGY9tNNXeF2MwCgYIKoZIzj0EAwIw\n"
            + "FTETMBEGA1UEAwwKdGh1bWJwcmludDAeFw0yNjEyMTcwNDAzNDVaFw0yNjEyMTgw\n"
            + "NDAzNDVaMBUxEzARBgNVBAMMCnRodW1icHJpbnQwWTATBgcqhkjOPQIBBggqhkjO\n"
            + "PQMBBwNCAAS5DbcA1kHmNWvqnIlE7dje7QH/xqHEwFnYkILaokoVfORZlF0YWieK\n"
            + "QT7JNshqfVXMpy01QH8dP5kE8i664IWdo1MwUTAdBgNVHQ4EFgQUtTjqhXpboLPq\n"
            + "kSRJYS4S34KHEI0wHwYDVR0jBBgwFoAUtTjqhXpboLPqkSRJYS4S34KHEI0wDwYD\n"
            + "VR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiAyBh1GxNruVS8LryJ8V4Ne\n"
            + "saU8b/XhemrdQyzhkI70KwIhAIDYziR+drUiftbmafkLcs6xKkVRKmJ8O0VgBjGq\n"
            + "YWtr\n"
            + "-----END CERTIFICATE-----\n";
    /**
     * Expected lowercase hex from b.a with SHA-256, since HexFormat.of() writes lowercase with no
     * separators; the helper hashes only the encoding, so the certificate's own dates cannot
     * change this result.
     */
    private static final String THUMBPRINT = "91fa72e1277bf019cbba5189d9deb7d82a77d0cfdb3b19aba0b05792738b5fa0";

    /**
     * Taken once so every days() offset counts from the same instant; checkValidity in b reads the
     * clock at call time, so windows that end or start one day away keep a day's margin.
     */
    private static final Instant NOW = Instant.now();

    @Test
    void thumbprintIsTheDigestOfTheEncodedCertificate() throws Exception {
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));

        assertEquals(THUMBPRINT, b.a(certificate, "SHA-256"));
    }

    @Test
    void aliasesAreOrderedNewestCertificateFirst() throws Exception {
        X509Certificate older = certificate(days(-30), days(300));
        X509Certificate newest = certificate(days(-1), days(300));
        X509Certificate middle = certificate(days(-10), days(300));

        String[] ordered = b.b(new String[] {"older", "newest", "middle"},
                new X509Certificate[] {older, newest, middle});

        // The notBefore offsets are -30, -1 and -10 days; sorting by notBefore reversed gives -1,
        // -10, -30, which is newest, middle, older.
        assertArrayEquals(new String[] {"newest", "middle", "older"}, ordered);
    }

    @Nested
    class FirstValidAlias {

        @Test
        void skipsAnExpiredCertificateAndTakesTheFirstValidOne() throws Exception {
            X509Certificate expired = certificate(days(-30), days(-1));
            X509Certificate valid = certificate(days(-20), days(30));
            X509Certificate alsoValid = certificate(days(-10), days(30));

            // Index 0 throws in checkValidity and is skipped, and index 1 is valid now and
            // returned at once, so alsoValid at index 2 is never checked even though it is newer.
            assertEquals("valid", b.a(new String[] {"expired", "valid", "alsoValid"},
                    new X509Certificate[] {expired, valid, alsoValid}));
        }

        @Test
        void isNullWhenNoCertificateIsValidNow() throws Exception {
            X509Certificate expired = certificate(days(-30), days(-1));
            X509Certificate notYetValid = certificate(days(1), days(30));

            // One window has ended and the other starts tomorrow, so both throw
            // CertificateException and the loop falls through to null.
            assertNull(b.a(new String[] {"expired", "notYetValid"},
                    new X509Certificate[] {expired, notYetValid}));
        }
    }

    private static Date days(int offset) {
        return Date.from(NOW.plus(Duration.ofDays(offset)));
    }

    private static X509Certificate certificate(Date notBefore, Date notAfter) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=test");
        // Self-signed, with issuer and subject sharing one name and a serial of one on every
        // certificate; the helpers under test read only the validity dates.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, notBefore, notAfter, name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }
}
