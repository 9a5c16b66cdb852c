// Starts the local stand-ins of the spraying traffic light's two outside services, Open-Meteo's forecast
// (OpenMeteoLocal) and BigDataCloud's reverse geocoding (GeocodificacionLocal), as HTTP servers on loopback, and
// points the app's settings sufinca.openMeteoUrl / sufinca.geocodificacionUrl at them. Both answer from lugares.json
// (Colombian farm towns with their weather) by the place nearest to the coordinates asked.
package com.lannedor.sufinca.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class ServiciosLocales {
    /** Base URLs (ending in "/") of the two local servers. */
    public record Direcciones(String openMeteo, String geocodificacion) {}

    private static Direcciones direcciones;

    private ServiciosLocales() {}

    /** Starts both servers on the first call; every call (re)sets the two settings to them. */
    public static synchronized Direcciones iniciar() {
        if (direcciones == null) {
            JsonArray lugares;
            try (Reader r = new InputStreamReader(
                    ServiciosLocales.class.getResourceAsStream("lugares.json"), StandardCharsets.UTF_8)) {
                lugares = JsonParser.parseReader(r).getAsJsonArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            direcciones = new Direcciones(servir("/v1/forecast", new OpenMeteoLocal(lugares)),
                    servir("/data/reverse-geocode-client", new GeocodificacionLocal(lugares)));
        }
        System.setProperty("sufinca.openMeteoUrl", direcciones.openMeteo());
        System.setProperty("sufinca.geocodificacionUrl", direcciones.geocodificacion());
        return direcciones;
    }

    private static String servir(String ruta, HttpHandler manejador) {
        try {
            HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            servidor.createContext(ruta, manejador);
            // started from a daemon thread, so the server's own thread is a daemon too and never holds the JVM open
            Thread arranque = new Thread(servidor::start);
            arranque.setDaemon(true);
            arranque.start();
            arranque.join();
            return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One GET service: answers 200 with [responder]'s JSON, or 400 with [error]'s when the query is bad. */
    abstract static class Servicio implements HttpHandler {
        final JsonArray lugares;

        Servicio(JsonArray lugares) { this.lugares = lugares; }

        abstract JsonObject responder(Map<String, String> consulta);

        abstract JsonObject error(String motivo);

        @Override
        public void handle(HttpExchange intercambio) throws IOException {
            Map<String, String> consulta = new HashMap<>();
            String cruda = intercambio.getRequestURI().getRawQuery();
            if (cruda != null) {
                for (String par : cruda.split("&")) {
                    String[] kv = par.split("=", 2);
                    consulta.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            int codigo = 200;
            JsonElement cuerpo;
            try {
                cuerpo = responder(consulta);
            } catch (IllegalArgumentException e) {
                codigo = 400;
                cuerpo = error(e.getMessage());
            }
            byte[] bytes = cuerpo.toString().getBytes(StandardCharsets.UTF_8);
            intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            intercambio.sendResponseHeaders(codigo, bytes.length);
            try (OutputStream salida = intercambio.getResponseBody()) {
                salida.write(bytes);
            }
        }

        /** The parameter as a number within ±[limite]. */
        static double coordenada(Map<String, String> consulta, String nombre, double limite) {
            double valor;
            try {
                valor = Double.parseDouble(consulta.getOrDefault(nombre, ""));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Parameter '" + nombre + "' is missing or not a number");
            }
            if (!(Math.abs(valor) <= limite)) {
                throw new IllegalArgumentException("Parameter '" + nombre + "' must be within ±" + limite);
            }
            return valor;
        }

        /** The place of the file nearest to the query's latitude and longitude. */
        JsonObject masCercano(Map<String, String> consulta) {
            double lat = coordenada(consulta, "latitude", 90), lon = coordenada(consulta, "longitude", 180);
            JsonObject mejor = null;
            double menor = Double.MAX_VALUE;
            for (JsonElement e : lugares) {
                JsonObject lugar = e.getAsJsonObject();
                double dy = lugar.get("latitude").getAsDouble() - lat;
                double dx = (lugar.get("longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
                if (dx * dx + dy * dy < menor) {
                    menor = dx * dx + dy * dy;
                    mejor = lugar;
                }
            }
            return mejor;
        }
    }
}
