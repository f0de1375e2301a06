/*
 * Sends HTTPS requests to the device and turns the reply body into a JSONObject. The constructor
 * builds, once, an SSL socket factory that trusts only the certificate in the raw resource ca_crt.
 * postInfo opens the connection and, for untrusted calls, replaces the hostname check; doRequest
 * then installs that factory, sends a JSON POST or a GET, and reads the result. Trusted calls keep
 * the platform's default socket factory and hostname verification.
 */
package com.valsatro.companion;

import android.content.Context;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunicationClient {

    private static final String TAG = CommunicationClient.class.getName();
    private SSLSocketFactory pinnedSSLSocketFactoryUntrusted;

    /**
     * Reading or parsing the bundled certificate fails here, so a client is never built without
     * its pinned factory.
     */
    public CommunicationClient(Context context) throws Exception {
        pinnedSSLSocketFactoryUntrusted = getPinnedSSLSocketFactory(context, false);
    }

    /**
     * Sends data to the given url as a JSON POST, or a GET when data is null.
     * @param data the request body, or null
     * @throws IOException on internal or client-side failure
     */
    public JSONObject postInfo(String url, String data, final boolean trusted) throws IOException, JSONException {
        final URL endpoint = new URL(url);
        Log.d(TAG, "companionEndpoint" + endpoint.toString());

        final HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();

        // HostnameVerifier that accepts any hostname
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                Log.d(TAG, "verify called! hostname: " + hostname);
                // TODO: Verify that the hostname's IP is within the IP filter.
                return true;
            }
        };

        // Untrusted connections skip hostname verification
        if (!trusted) {
            connection.setHostnameVerifier(hostnameVerifier);
        }

        // The choice between POST and GET is made only in doRequest; this branch just picks the
        // overload.
        if (data != null) {
            return doRequest(connection, data, trusted);
        } else {
           return doRequest(connection, trusted);
        }
    }

    /**
     * GET overload that delegates with a null body.
     */
    JSONObject doRequest(final HttpsURLConnection connection, boolean trusted) throws IOException, JSONException {
        return doRequest(connection, null, trusted);
    }

    /**
     * Returns null for 204 No Content or an empty body, and otherwise parses the body as one JSON
     * object; a body that is not a JSON object raises JSONException. If reading fails with an
     * IOException and the status is outside 200 to 299, including -1 when no status was read, a
     * non-null error stream is rethrown as a RuntimeException carrying its text. In every other
     * case the IOException propagates.
     */
    JSONObject doRequest(final HttpsURLConnection connection, String data, boolean trusted) throws IOException, JSONException {

        int responseCode = -1;
        InputStream response = null;
        DataOutputStream outputStream = null;
        Log.e(TAG, "Connection: " + connection);
        try {
            if (trusted) {
                Log.d(TAG, "connectionTrusted");
            } else {
                Log.d(TAG, "connectionNotTrusted");
                // Set before the request method or output stream is touched, since the factory
                // must be in place before the connection is made.
                connection.setSSLSocketFactory(pinnedSSLSocketFactoryUntrusted);
            }

            if (data != null) {
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                outputStream = new DataOutputStream(connection.getOutputStream());
                outputStream.write(data.getBytes());
                outputStream.flush();
                // Closed here and again in finally; closeQuietly on the already closed stream has
                // no effect.
                outputStream.close();
            } else {
                connection.setRequestMethod("GET");
            }

            responseCode = connection.getResponseCode();
            // For 4xx or 5xx statuses getInputStream throws, which sends control to the catch
            // block with responseCode already set; for example, a 404 goes on to read the error
            // stream.
            response = connection.getInputStream();
            Log.d(TAG, "reponseCode: "+responseCode + " response: "+ response);
            if (responseCode == HttpsURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            // IOUtils.toString with no charset argument decodes with the platform default charset.
            String responseString = IOUtils.toString(response);
            if(responseString.isEmpty()) {
                return null;
            }
            return new JSONObject(responseString);
        } catch (IOException ioe) {
            Log.d(TAG, "IOExcepton with response code: "+responseCode + "response: "+ response);
            if (responseCode < 200 || responseCode >= 300) {
                response = connection.getErrorStream();
                if (response != null) {
                    String responseString = IOUtils.toString(response);
                    throw new RuntimeException(responseString);
                }
            }
            throw ioe;
        } finally {
            IOUtils.closeQuietly(outputStream);
            IOUtils.closeQuietly(response);
        }
    }

    // Load the pinned certificate and return SSLSocketFactory
    private SSLSocketFactory getPinnedSSLSocketFactory(Context context, boolean trusted)
            throws Exception {
        final String myCa = "myca";
        final String nonTrustedCa = "nonTrustedCa";
        InputStream caCertInputStream = null;
        String caCert = myCa;
        try {
            if (trusted) {
                caCertInputStream = context.getResources().openRawResource(R.raw.ca);
            } else {
                caCertInputStream = context.getResources().openRawResource(R.raw.ca_crt);
                caCert = nonTrustedCa;
            }
            // Generate the certificate from the raw resource
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Certificate ca = cf.generateCertificate(caCertInputStream);

            //Load the certificate in the key store
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty key store, which then holds just the one
            // certificate entry.
            keyStore.load(null, null);
            keyStore.setCertificateEntry(caCert, ca);

            // Create a TrustManager that trust the CAs in our KeyStore
            final String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // Create an SSLContext that uses our TrustManager
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, tmf.getTrustManagers(), null);

            return sslContext.getSocketFactory();
        } finally {
            // The resource stream is closed whether or not parsing succeeds.
            IOUtils.closeQuietly(caCertInputStream);
        }
    }
}
