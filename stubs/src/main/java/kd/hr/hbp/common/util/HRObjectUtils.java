// Stand-in for the host platform's emptiness check: null, empty text, collection or array, a record not yet given an id.
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class HRObjectUtils {
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return !(pk instanceof Number) || ((Number) pk).longValue() == 0L;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value instanceof Object[] && ((Object[]) value).length == 0;
    }
}
