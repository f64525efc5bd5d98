package es.zensavia.transport.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.IntStream;

/**
 * Certificate helpers for choosing the token's alias.
 */
public final class b {

    /**
     * Hex thumbprint: the digest of the certificate's encoding with the given algorithm.
     */
    public static String a(X509Certificate certificate, String algorithm) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded()));
    }

    /**
     * The aliases ordered newest certificate first; {@code certificates[i]} belongs to {@code aliases[i]}.
     */
    public static String[] b(String[] aliases, X509Certificate[] certificates) {
        return IntStream.range(0, aliases.length).boxed()
                .sorted(Comparator.comparing((Integer i) -> certificates[i].getNotBefore()).reversed())
                .map(i -> aliases[i])
                .toArray(String[]::new);
    }

    /**
     * The first alias whose certificate is valid now, or null when none is.
     */
    public static String a(String[] aliases, X509Certificate[] certificates) {
        for (int i = 0; i < aliases.length; i++) {
            try {
                certificates[i].checkValidity();
                return aliases[i];
            } catch (CertificateException e) {
                // expired or not yet valid: try the next one
            }
        }
        return null;
    }
}
