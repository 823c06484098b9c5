// Stand-in for the host platform's entity type: the entity name and every property name set on its records so far.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DynamicObjectType {
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final Set<String> propertyNames = new LinkedHashSet<>();

    private DynamicObjectType(String name) {
        this.name = name;
    }

    public static DynamicObjectType of(String name) {
        return TYPES.computeIfAbsent(name, DynamicObjectType::new);
    }

    public String getName() {
        return name;
    }

    public synchronized List<DataEntityProperty> getProperties() {
        List<DataEntityProperty> properties = new ArrayList<>();
        propertyNames.forEach(propertyName -> properties.add(new DataEntityProperty(propertyName)));
        return properties;
    }

    /**
     * Property names are collected from the values set on records, skipping dotted paths; on the
     * platform, a type's properties come from the entity's metadata instead.
     */
    synchronized void addProperty(String propertyName) {
        if (propertyName.indexOf('.') < 0) {
            propertyNames.add(propertyName);
        }
    }
}
