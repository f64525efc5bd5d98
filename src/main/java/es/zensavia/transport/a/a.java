/*
 * Hands the TLS layer one client identity from the token: every client alias query returns
 * token.f(), and the chain and key come from token.d() and token.e() whatever alias is passed.
 * Server alias queries return null, so this manager offers no server identity.
 */
package es.zensavia.transport.a;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Client key manager over the token: the alias, chain and key are those that the token manager chose.
 */
public class a implements X509KeyManager {

    private final b token;

    a(b token) {
        this.token = token;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return new String[] {token.f()};
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return token.f();
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return null;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return null;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        // The alias argument is ignored, so asking about any alias returns the token's chain.
        return token.d();
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return token.e();
    }
}
