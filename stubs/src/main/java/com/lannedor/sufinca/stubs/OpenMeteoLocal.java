// Stand-in for Open-Meteo's forecast API (GET v1/forecast): the weather of the place of lugares.json nearest to
// latitude/longitude, shaped to the query: the "current" variables asked, the "hourly" ones for forecast_hours hours
// from now (at most the hours the file holds), times in Colombia's zone with timezone=auto, else GMT.
// Bad coordinates or an unknown variable get 400 {"error": true, "reason": …}.
package com.lannedor.sufinca.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Map;

final class OpenMeteoLocal extends ServiciosLocales.Servicio {
    OpenMeteoLocal(JsonArray lugares) { super(lugares); }

    @Override
    JsonObject responder(Map<String, String> consulta) {
        JsonObject lugar = masCercano(consulta);
        boolean auto = "auto".equals(consulta.get("timezone"));
        ZoneOffset zona = auto ? ZoneOffset.ofHours(-5) : ZoneOffset.UTC; // every place of the file is in Colombia
        LocalDateTime hora = LocalDateTime.now(zona).truncatedTo(ChronoUnit.HOURS);

        JsonObject r = new JsonObject();
        r.add("latitude", lugar.get("latitude"));
        r.add("longitude", lugar.get("longitude"));
        r.add("elevation", lugar.get("elevation"));
        r.addProperty("timezone", auto ? "America/Bogota" : "GMT");
        r.addProperty("utc_offset_seconds", zona.getTotalSeconds());
        if (consulta.containsKey("current")) {
            JsonObject actual = new JsonObject();
            actual.addProperty("time", hora.toString());
            actual.addProperty("interval", 900);
            for (String variable : consulta.get("current").split(",")) {
                actual.add(variable, dato(lugar.getAsJsonObject("current").get(variable), variable));
            }
            r.add("current", actual);
        }
        if (consulta.containsKey("hourly")) {
            int horas;
            try {
                horas = Integer.parseInt(consulta.getOrDefault("forecast_hours", "" + Integer.MAX_VALUE));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Parameter 'forecast_hours' is not a whole number");
            }
            if (horas < 1) throw new IllegalArgumentException("Parameter 'forecast_hours' must be at least 1");
            JsonObject porHora = new JsonObject();
            JsonArray tiempos = new JsonArray();
            porHora.add("time", tiempos);
            for (String variable : consulta.get("hourly").split(",")) {
                JsonArray serie = dato(lugar.getAsJsonObject("hourly").get(variable), variable).getAsJsonArray();
                JsonArray pedida = new JsonArray();
                for (int i = 0; i < Math.min(horas, serie.size()); i++) pedida.add(serie.get(i));
                porHora.add(variable, pedida);
                while (tiempos.size() < pedida.size()) tiempos.add(hora.plusHours(tiempos.size()).toString());
            }
            r.add("hourly", porHora);
        }
        return r;
    }

    private static JsonElement dato(JsonElement valor, String variable) {
        if (valor == null) throw new IllegalArgumentException("Unknown weather variable '" + variable + "'");
        return valor;
    }

    @Override
    JsonObject error(String motivo) {
        JsonObject r = new JsonObject();
        r.addProperty("error", true);
        r.addProperty("reason", motivo);
        return r;
    }
}
