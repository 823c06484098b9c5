// Stand-in for the host platform's record collection: a list of DynamicObject of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, String name) {
        this.type = type;
    }

    public DynamicObject addNew() {
        DynamicObject dynamicObject = new DynamicObject(type);
        add(dynamicObject);
        return dynamicObject;
    }
}
