/*
 * Wraps the platform's TLS socket factory so that every socket it creates has only the TLS 1.x
 * protocol versions turned on. An optional fingerprint swaps in a FingerprintTrustManager for the
 * context's trust check; otherwise the default trust managers are used. Every createSocket
 * overload delegates to the wrapped factory and then passes the result through enableTls. Cipher
 * suite queries go straight to the wrapped factory.
 */
package tds.statref.model;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class TlsSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        initContext(null);
    }

    public TlsSocketFactory(String fingerprint) throws KeyManagementException, NoSuchAlgorithmException {
        // A null fingerprint behaves exactly like the no-arg constructor.
        if (fingerprint != null) {
            initContext(new TrustManager[]{new FingerprintTrustManager(fingerprint)});
        } else {
            initContext(null);
        }
    }

    // Restricts the socket to the TLS 1.x versions it supports.
    private static Socket enableTls(Socket socket) {
        // Plain, non-SSL sockets and null are returned unchanged.
        if (socket == null || !(socket instanceof SSLSocket)) {
            return socket;
        }
        SSLSocket sock = (SSLSocket) socket;
        Set<String> supportedProtocols = new HashSet<>(Arrays.asList(sock.getSupportedProtocols()));
        List<String> enabledProtocols = new ArrayList<>();
        // Versions are added newest first, and only those the socket reports as supported are
        // enabled.
        if (supportedProtocols.contains("TLSv1.2")) {
            enabledProtocols.add("TLSv1.2");
        }
        if (supportedProtocols.contains("TLSv1.1")) {
            enabledProtocols.add("TLSv1.1");
        }
        if (supportedProtocols.contains("TLSv1")) {
            enabledProtocols.add("TLSv1");
        }
        // When none of the three is supported, the socket keeps its default protocol set rather
        // than getting an empty one.
        if (enabledProtocols.size() > 0) {
            sock.setEnabledProtocols(enabledProtocols.toArray(new String[enabledProtocols.size()]));
        }
        return sock;
    }

    private void initContext(TrustManager[] trustManagers) throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and null randomness select the platform defaults. Null trust managers
        // select the installed default trust store.
        context.init(null, trustManagers, null);
        this.delegate = context.getSocketFactory();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This is the layered form: it wraps an already connected socket, and autoClose decides
        // whether closing the TLS socket also closes s.
        return enableTls(this.delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return this.delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return this.delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(this.delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(this.delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(this.delegate.createSocket(address, port, localAddress, localPort));
    }
}
