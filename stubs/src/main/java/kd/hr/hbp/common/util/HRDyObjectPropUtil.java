// Stand-in for the host platform's record property reads that allow a missing record.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectPropUtil {
    public static String getString(DynamicObject dynamicObject, String path) {
        return dynamicObject == null ? null : dynamicObject.getString(path);
    }

    public static Long getId(DynamicObject dynamicObject) {
        return dynamicObject == null ? null : dynamicObject.getLong("id");
    }
}
