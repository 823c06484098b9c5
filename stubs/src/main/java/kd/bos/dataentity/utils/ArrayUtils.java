// Stand-in for the host platform's array helper, handing on to commons-lang3.
package kd.bos.dataentity.utils;

public class ArrayUtils {
    public static Object[] addAll(Object[] first, Object[] second) {
        return org.apache.commons.lang3.ArrayUtils.addAll(first, second);
    }
}
