/*
 * Gives an Apache HttpClient an https scheme on port 443 backed by ExSSLSocketFactory. It returns
 * a new DefaultHttpClient that shares the given client's connection manager and parameters.
 */
package com.solnodor.Network;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpsClient {
    
    public static HttpClient getHttpsClient(HttpClient client) {
        
        try {
            
            // default trust managers validate server certificates against the system store
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make init use the platform
            // defaults.
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new ExSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            final SchemeRegistry sr = ccm.getSchemeRegistry();
            // The registry is changed in place, so the passed-in client sees this https scheme as
            // well.
            sr.register(new Scheme("https", ssf, 443));
            return new DefaultHttpClient(ccm, client.getParams());
        }
        catch (Exception ex) {
            // Any setup failure gives null, so callers must check the result.
            return null;
        }
    }
}
