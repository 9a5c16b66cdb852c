// Stand-in for MapLibre Native's Style (org.maplibre.gl:android-sdk), whose renderer cannot load under Robolectric:
// the style JSON's sources and layers (with their paint and layout properties) kept by id, plus those added later.
package org.maplibre.android.maps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.Source;

public final class Style {

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static final class Builder {
        private String json;

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        Style build() {
            return new Style(json);
        }
    }

    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final Map<String, Layer> layers = new LinkedHashMap<>();

    private Style(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.has("sources")) {
            for (String id : root.getAsJsonObject("sources").keySet()) addSource(new Source(id));
        }
        if (root.has("layers")) {
            for (JsonElement e : root.getAsJsonArray("layers")) {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("id").getAsString();
                Layer layer = o.has("type") && o.get("type").getAsString().equals("raster")
                        ? new RasterLayer(id, o.get("source").getAsString()) : new Layer(id);
                for (String group : new String[] {"layout", "paint"}) {
                    if (!o.has(group)) continue;
                    for (Map.Entry<String, JsonElement> p : o.getAsJsonObject(group).entrySet()) {
                        layer.setProperties(new PropertyValue<>(p.getKey(), valueOf(p.getValue())));
                    }
                }
                addLayer(layer);
            }
        }
    }

    /** Numbers become Float (as MapLibre's numeric properties are), strings and booleans stay; the rest is kept as JSON. */
    private static Object valueOf(JsonElement e) {
        if (!e.isJsonPrimitive()) return e;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isNumber() ? (Object) p.getAsFloat() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    public void addSource(Source source) {
        sources.put(source.getId(), source);
    }

    public void addLayer(Layer layer) {
        layers.put(layer.getId(), layer);
    }

    /** The layer with this id, or null. */
    public Layer getLayer(String id) {
        return layers.get(id);
    }

    /** The source with this id, or null (for tests). */
    public Source getSource(String id) {
        return sources.get(id);
    }
}
