/*
 * Serves the body as JSON, status 200, at weather_api_url's host, port and path until close.
 */
package com.brinedor.weather.host;

import android.content.Context;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

/** Stand-in for the weather API: serves one body at the address of the weather_api_url setting. */
public class WeatherApiServer implements AutoCloseable {
    private final HttpServer server;

    public WeatherApiServer(Context context, byte[] body) throws IOException {
        URL url = new URL(context.getString(R.string.weather_api_url));
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override public void close() {
        server.stop(0);
    }
}
