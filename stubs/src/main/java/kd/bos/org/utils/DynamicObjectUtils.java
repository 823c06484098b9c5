// Stand-in for the host platform's record copy: every value of the source set on the target.
package kd.bos.org.utils;

import java.util.LinkedHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        new LinkedHashMap<>(source.getValues()).forEach(target::set);
    }
}
