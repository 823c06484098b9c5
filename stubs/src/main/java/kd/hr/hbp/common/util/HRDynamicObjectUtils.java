// Stand-in for the host platform's record copy.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.utils.DynamicObjectUtils;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObjectUtils.copy(source, target);
    }
}
