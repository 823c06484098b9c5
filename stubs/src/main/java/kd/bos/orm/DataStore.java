// Stand-in for the host platform's database: one in-process table of records per entity, shared by every data API here.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    /** Reference properties and the entity each one points at; the others point at the entity of their own name. */
    private static final Map<String, String> REFERENCES = new HashMap<>();
    private static final Map<String, Map<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    static {
        REFERENCES.put("employee", "hrpi_employee");
        REFERENCES.put("person", "hrpi_person");
        REFERENCES.put("empposrel", "hrpi_empposorgrel");
        REFERENCES.put("depemp", "hrpi_depemp");
        REFERENCES.put("cmpemp", "hrpi_cmpemp");
        REFERENCES.put("talentfile", "tlmg_talentfile");
        REFERENCES.put("affiliateadminorg", "adminorg");
        REFERENCES.put("createorg", "org");
        REFERENCES.put("stdposition", "position");
        REFERENCES.put("creator", "user");
        REFERENCES.put("modifier", "user");
        for (String name : new String[]{"org", "adminorg", "company", "position", "job", "joblevel", "jobgrade",
                "joblevelscm", "jobgradescm", "laborreltype", "laborrelstatus", "empgroup", "workplace", "postype",
                "variationtype", "subevent", "bizscene", "talentpool", "intopooltype", "coopactivity"}) {
            REFERENCES.put(name, name);
        }
    }

    private DataStore() {
    }

    public static boolean isReference(String property) {
        return REFERENCES.containsKey(property);
    }

    /** tlmg_talentfile and tdcs_talentfile are one table (t_tdcs_talentfile). */
    private static Map<Long, Map<String, Object>> table(String entity) {
        String name = "tdcs_talentfile".equals(entity) ? "tlmg_talentfile" : entity;
        return TABLES.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The referenced record, or a record holding only the id where the store has none; null for id 0. */
    public static synchronized DynamicObject reference(String property, Object id) {
        long pk = ((Number) id).longValue();
        if (pk == 0L) {
            return null;
        }
        String entity = REFERENCES.getOrDefault(property, property);
        DynamicObject record = load(entity, pk);
        return record != null ? record : new DynamicObject(DynamicObjectType.of(entity), pk);
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, Object> values = table(entity).get(((Number) pk).longValue());
        if (values == null) {
            return null;
        }
        DynamicObject record = new DynamicObject(DynamicObjectType.of(entity));
        values.forEach(record::set);
        return record;
    }

    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = new ArrayList<>();
        for (Long pk : new ArrayList<>(table(entity).keySet())) {
            DynamicObject record = load(entity, pk);
            if (matches(record, filters)) {
                records.add(record);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            records.sort(comparator(orderBy));
        }
        return top >= 0 && records.size() > top ? new ArrayList<>(records.subList(0, top)) : records;
    }

    private static boolean matches(DynamicObject record, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(record)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Comparator<DynamicObject> comparator(String orderBy) {
        Comparator<DynamicObject> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = (a, b) -> compare(plain(a.get(words[0])), plain(b.get(words[0])));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                one = one.reversed();
            }
            result = result == null ? one : result.thenComparing(one);
        }
        return result;
    }

    /** A row keyed by the selected names: a bare reference gives its id, a.b the value behind it. */
    public static DynamicObject flat(DynamicObject record, String selectProperties) {
        DynamicObject row = new DynamicObject(record.getDynamicObjectType(), true);
        for (String property : selectProperties.split(",")) {
            String name = property.trim();
            if (!name.isEmpty()) {
                row.set(name, plain(record.get(name)));
            }
        }
        return row;
    }

    public static synchronized Object save(String entity, DynamicObject record) {
        Object pk = record.getPkValue();
        if (!(pk instanceof Number) || ((Number) pk).longValue() == 0L) {
            pk = newId();
            record.set("id", pk);
        }
        Map<String, Object> values = table(entity).computeIfAbsent(((Number) pk).longValue(), key -> new LinkedHashMap<>());
        record.getValues().forEach((name, value) -> {
            if (name.indexOf('.') < 0) {
                values.put(name, "id".equals(name) ? Long.valueOf(((Number) value).longValue()) : plain(value));
            }
        });
        return pk;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> records = select(entity, filters, null, -1);
        records.forEach(record -> table(entity).remove(record.getLong("id")));
        return records.size();
    }

    /** A referenced record as its id, anything else as it is. */
    public static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    /**
     * In SQL, any comparison with NULL is unknown and never true, but here two nulls are equal and
     * null differs from every other value.
     */
    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** Orders numbers, dates and text; null comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            int byValue = Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return byValue != 0 ? byValue : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    public static boolean contains(Object values, Object value) {
        Collection<?> collection = values instanceof Collection ? (Collection<?>) values
                : values instanceof Object[] ? Arrays.asList((Object[]) values) : Collections.singletonList(values);
        return collection.stream().anyMatch(item -> equal(item, value));
    }

    public static DynamicObjectCollection collection(List<DynamicObject> records) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(records);
        return collection;
    }
}
