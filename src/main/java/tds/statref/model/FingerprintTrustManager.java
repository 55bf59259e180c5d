/*
 * An X509TrustManager that decides server trust by comparing a single fingerprint string. The
 * constructor normalises the pin once; checkServerTrusted hashes the first certificate of the
 * chain with getFingerprint and compares the two lower-case hex strings.
 */
package tds.statref.model;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.X509TrustManager;

/**
 * Certificate pinning: trusts a server only when the SHA-256 fingerprint of its leaf certificate
 * (the DER encoding, written in hex) equals the one it was given. Case and ':' separators in the
 * given fingerprint are ignored. Client certificates are never trusted.
 */
public final class FingerprintTrustManager implements X509TrustManager {
    private final String fingerprint;

    public FingerprintTrustManager(String fingerprint) {
        // Normalising here lets the check be a plain equals: "AB:CD:EF" becomes "abcdef". A null
        // fingerprint throws NullPointerException.
        this.fingerprint = fingerprint.replace(":", "").trim().toLowerCase(Locale.US);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Client certificates are not accepted.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // An empty chain is refused outright rather than compared, so a missing leaf certificate
        // never passes.
        if (chain == null || chain.length == 0) {
            throw new CertificateException("The server sent no certificate.");
        }
        // The pin names the one certificate to trust, so its issuers are not looked at.
        if (!fingerprint.equals(getFingerprint(chain[0]))) {
            throw new CertificateException("The server certificate does not match the pinned fingerprint.");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Empty, because trust comes from the pin and not from a list of issuers.
        return new X509Certificate[0];
    }

    /**
     * Lower-case hex SHA-256 of the certificate's DER encoding.
     */
    private static String getFingerprint(X509Certificate certificate) throws CertificateException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xFF turns the signed byte into 0 to 255, so -1 prints as "ff" and not as a
                // negative number, and %02x pads 10 to "0a". The 32-byte SHA-256 digest gives 64
                // hex characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        } catch (CertificateEncodingException e) {
            throw new CertificateException(e);
        }
    }
}
