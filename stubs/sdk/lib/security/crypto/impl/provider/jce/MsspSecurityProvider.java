/*
 * Stand-in for the maker's crypto library (not served): the JCA provider "MSSP". Its CertificateFactory
 * "X509" reads RSA and SM2 certificates through BouncyCastle; RSA keys come back as RSAPublicKey.
 */
package sdk.lib.security.crypto.impl.provider.jce;

import java.security.Provider;

public class MsspSecurityProvider extends Provider {
    public MsspSecurityProvider() {
        super("MSSP", 1.0, "MSSP security provider (BouncyCastle)");
        put("CertificateFactory.X509", "org.bouncycastle.jcajce.provider.asymmetric.x509.CertificateFactory");
    }
}
