package es.zensavia.transport.a;

import java.security.KeyStoreException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Accepts a host whose peer certificate is held in the bundled trust store.
 */
public class f implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        try {
            return SslInstaller.getKeyStore().getCertificateAlias(session.getPeerCertificates()[0]) != null;
        } catch (SSLPeerUnverifiedException | KeyStoreException e) {
            return false;
        }
    }
}
