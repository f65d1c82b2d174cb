/*
 * Adapts Apache's SSLSocketFactory so its sockets come from a javax SSLContext, either built from
 * a trust store or supplied ready-made. Both createSocket overrides delegate to that context's
 * socket factory.
 */
package com.solnodor.Network;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class ExSSLSocketFactory extends SSLSocketFactory {
    
    /**
     * Created with every instance, which is why both constructors declare
     * NoSuchAlgorithmException. The second constructor replaces it.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");
    
    public ExSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        
        // validate server certificates against the given store (system store when null)
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        
        sslContext.init(null, tmf.getTrustManagers(), null);
    }
    
    public ExSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The parent gets a null trust store, since socket creation goes through the overrides
        // below.
        super((KeyStore)null);
        sslContext = context;
    }
    
    /**
     * Layers TLS over an already connected socket, as when tunnelling through a proxy. autoClose
     * decides whether closing the TLS socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
    
    /**
     * Returns an unconnected socket, which the parent's connectSocket can then connect.
     */
    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
    
}
