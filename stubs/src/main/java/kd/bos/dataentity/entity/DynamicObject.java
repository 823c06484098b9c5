// Stand-in for the host platform's record: named values, where a reference holds the referenced record (x_id its id).
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.orm.DataStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A flat row keeps references as ids; a loaded record hands out the referenced records. */
    private final boolean flat;

    public DynamicObject(DynamicObjectType type) {
        this(type, false);
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type, false);
        set("id", pk);
    }

    public DynamicObject(DynamicObjectType type, boolean flat) {
        this.type = type;
        this.flat = flat;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    /**
     * A name found neither as a value, a dotted path nor an x_id form gives null in this stub,
     * while the platform's DynamicObject throws for a property its type does not define.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            Object value = values.get(name);
            if (!flat && value instanceof Number && DataStore.isReference(name)) {
                value = DataStore.reference(name, value);
                values.put(name, value);
            }
            return value;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            Object target = values.containsKey(head) ? values.get(head) : get(head);
            if (target instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) target;
                target = entries.isEmpty() ? null : entries.get(0);
            } else if (target instanceof Number) {
                target = DataStore.reference(head, target);
            }
            return target instanceof DynamicObject ? ((DynamicObject) target).get(name.substring(dot + 1)) : null;
        }
        String base = referenceOfIdName(name);
        if (base != null) {
            Object value = values.get(base);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        }
        return null;
    }

    /**
     * This stub adds any new name to the type as a property, while the platform's DynamicObject
     * throws when set names a property its type does not define.
     */
    public void set(String name, Object value) {
        String base = flat ? null : referenceOfIdName(name);
        String key = base == null ? name : base;
        values.put(key, value);
        if (type != null && !flat) {
            type.addProperty(key);
        }
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).isEmpty()) {
            return Long.parseLong((String) value);
        }
        return 0L;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String name) {
        return DataStore.toBoolean(get(name));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            value = DataStore.reference(name.substring(name.lastIndexOf('.') + 1), value);
        }
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    private String referenceOfIdName(String name) {
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (DataStore.isReference(base)) {
                return base;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
