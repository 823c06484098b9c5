// Stand-in for the host platform's portal JSON serializer; same work as the data-entity one.
package kd.bos.portal.util;

public class SerializationUtils {
    public static String toJsonString(Object value) {
        return kd.bos.dataentity.serialization.SerializationUtils.toJsonString(value);
    }
}
