/*
 * Supplies TLS sockets for HTTP clients by wrapping the default TLS socket factory and limiting
 * each SSL socket it returns to TLSv1.2. Every createSocket overload forwards its arguments to the
 * wrapped factory and then passes the result through secureSocket. Cipher-suite queries are
 * answered by the wrapped factory unchanged. A single shared instance is created lazily by
 * getInstance, and PaymentHttpClient installs that instance on each client it builds.
 */
package com.garrovo.my2c2psdk.connections;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class My2c2pTLSSocketFactory extends SSLSocketFactory {
    private static My2c2pTLSSocketFactory mInstance;
    private final SSLSocketFactory delegate;

    /**
     * Builds the shared instance on the first call and returns that same instance afterwards. If
     * construction throws, mInstance stays null, so the next call tries again.
     */
    public static My2c2pTLSSocketFactory getInstance() throws KeyManagementException, NoSuchAlgorithmException {
        if (mInstance == null) {
            mInstance = new My2c2pTLSSocketFactory();
        }
        return mInstance;
    }

    public My2c2pTLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments make the context use the platform's default key managers, trust managers
        // and random source, so certificate checks are the standard ones.
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        return secureSocket(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return secureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException {
        return secureSocket(delegate.createSocket(host, port, localHost,
                localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return secureSocket(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return secureSocket(delegate.createSocket(address, port, localAddress,
                localPort));
    }

    /**
     * Sockets that are not SSLSocket instances are returned untouched. SSL sockets have every
     * protocol except TLSv1.2 disabled, so a handshake cannot settle on any other version.
     */
    private Socket secureSocket(Socket socket) {
        //Set Secure protocol used by the application
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket) socket).setEnabledProtocols(new String[] {"TLSv1.2"});
        }
        return socket;
    }
}
