// Stand-in for the speaker device (a device is not rebuilt here, but this one does the work):
// HTTPS on loopback with a certificate chained to the CA in res/raw/ca_crt.
// GET /deviceInfo -> {"dsn","productId"}; POST /ssid {"SSID","pw"} -> {"ssid"} (400 for an empty
// SSID), then it joins that Wi-Fi and registers its address with the address service;
// GET /sessionInfo -> {"sessionId","codeChallenge"} (S256 of a verifier it made);
// POST /companionInfo -> accepted only for its own sessionId and codeChallenge;
// GET /clearConfig -> forgets its session and provisioning.
package com.valsatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Device implements HttpHandler {

    /** Every request it was sent, as "METHOD /path". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public boolean provisioned;
    private final String mSerial;
    private final String mProductId;
    private final String mVersion;
    private final AddressService mAddressService;
    private final HttpServer mServer;
    private String mSessionId;
    private String mCodeChallenge;

    /** A device that was given a home Wi-Fi before (onHomeWifi) joins it and registers at once. */
    public Device(int port, String serial, String productId, String version, boolean onHomeWifi, AddressService addressService) throws Exception {
        mSerial = serial;
        mProductId = productId;
        mVersion = version;
        mAddressService = addressService;
        mServer = https(port, "/", this);
        if (onHomeWifi) {
            joinWifi();
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void joinWifi() throws Exception {
        mAddressService.register(mSerial, mServer.getAddress().getAddress().getHostAddress(), mVersion);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(IOUtils.toString(exchange.getRequestBody(), "UTF-8")) : null;
            if (path.equals("/deviceInfo")) {
                reply(exchange, 200, new JSONObject().put("dsn", mSerial).put("productId", mProductId).toString());
            } else if (path.equals("/ssid") && body.optString("SSID").isEmpty()) {
                reply(exchange, 400, "{\"error\":\"no SSID\"}");
            } else if (path.equals("/ssid")) {
                reply(exchange, 200, new JSONObject().put("ssid", body.getString("SSID")).toString());
                joinWifi();
            } else if (path.equals("/sessionInfo")) {
                byte[] verifier = new byte[32];
                new SecureRandom().nextBytes(verifier);
                Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(base64.encodeToString(verifier).getBytes("US-ASCII"));
                mSessionId = UUID.randomUUID().toString();
                mCodeChallenge = base64.encodeToString(digest);
                reply(exchange, 200, new JSONObject().put("sessionId", mSessionId).put("codeChallenge", mCodeChallenge).toString());
            } else if (path.equals("/companionInfo") && mSessionId != null
                    && mSessionId.equals(body.optString("sessionId")) && mCodeChallenge.equals(body.optString("codeChallenge"))) {
                provisioned = true;
                reply(exchange, 200, "{\"provisioned\":true}");
            } else if (path.equals("/companionInfo")) {
                reply(exchange, 400, "{\"error\":\"unknown session\"}");
            } else if (path.equals("/clearConfig")) {
                mSessionId = null;
                provisioned = false;
                reply(exchange, 200, "{\"cleared\":true}");
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 500, JSONObject.quote(String.valueOf(e)));
        }
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** An HTTPS server on loopback with the stand-ins' certificate (stubs/server.p12, chained to res/raw/ca_crt). */
    static HttpServer https(int port, String path, HttpHandler handler) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream("stubs/server.p12");
        keyStore.load(in, "changeit".toCharArray());
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext(path, handler);
        server.start();
        return server;
    }
}
