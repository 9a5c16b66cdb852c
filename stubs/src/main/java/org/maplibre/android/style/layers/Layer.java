// Stand-in for MapLibre Native's Layer (org.maplibre.gl:android-sdk), whose renderer cannot load under Robolectric:
// a layer id with the properties set on it, kept by name instead of drawn.
package org.maplibre.android.style.layers;

import java.util.HashMap;
import java.util.Map;

public class Layer {

    private final String id;
    private final Map<String, PropertyValue<?>> properties = new HashMap<>();

    public Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    /** The property set under this name; its value is null when none was set. */
    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> getProperty(String name) {
        PropertyValue<?> v = properties.get(name);
        return v != null ? (PropertyValue<T>) v : new PropertyValue<>(name, null);
    }
}
