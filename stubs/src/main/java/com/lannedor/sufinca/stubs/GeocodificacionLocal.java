// Stand-in for BigDataCloud's reverse geocoding (GET data/reverse-geocode-client): the city, locality and
// department (principalSubdivision) of the place of lugares.json nearest to latitude/longitude.
// Bad coordinates get 400 {"status": 400, "description": …}.
package com.lannedor.sufinca.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;

final class GeocodificacionLocal extends ServiciosLocales.Servicio {
    GeocodificacionLocal(JsonArray lugares) { super(lugares); }

    @Override
    JsonObject responder(Map<String, String> consulta) {
        JsonObject lugar = masCercano(consulta);
        JsonObject r = new JsonObject();
        r.addProperty("latitude", Double.parseDouble(consulta.get("latitude")));
        r.addProperty("longitude", Double.parseDouble(consulta.get("longitude")));
        r.addProperty("localityLanguageRequested", consulta.getOrDefault("localityLanguage", "en"));
        r.addProperty("countryName", "Colombia");
        r.addProperty("countryCode", "CO");
        for (String campo : new String[] {"principalSubdivision", "city", "locality"}) r.add(campo, lugar.get(campo));
        return r;
    }

    @Override
    JsonObject error(String motivo) {
        JsonObject r = new JsonObject();
        r.addProperty("status", 400);
        r.addProperty("description", motivo);
        return r;
    }
}
