// Stand-in for the device address service (a server that can't be had here): HTTPS on loopback,
// keeps serial -> {"ip","version"}. GET <path><serial> looks a device up (404 when unknown),
// GET <path><serial>/remove removes it. Devices register themselves through register().
package com.valsatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddressService implements HttpHandler {

    public final Map<String, JSONObject> devices = new ConcurrentHashMap<String, JSONObject>();
    private final String mPath;
    private final HttpServer mServer;

    public AddressService(int port, String path) throws Exception {
        mPath = path;
        mServer = Device.https(port, path, this);
    }

    public void register(String serial, String ip, String version) throws Exception {
        devices.put(serial, new JSONObject().put("ip", ip).put("version", version));
    }

    public void stop() {
        mServer.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String serial = exchange.getRequestURI().getPath().substring(mPath.length());
        if (serial.endsWith("/remove")) {
            serial = serial.substring(0, serial.length() - "/remove".length());
            Device.reply(exchange, devices.remove(serial) == null ? 404 : 200, "{\"removed\":\"" + serial + "\"}");
        } else if (devices.containsKey(serial)) {
            Device.reply(exchange, 200, devices.get(serial).toString());
        } else {
            Device.reply(exchange, 404, "{\"error\":\"unknown serial\"}");
        }
    }
}
