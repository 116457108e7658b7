/*
 * Stand-in for the kd.bos platform (the host): a list of data objects, such as the rows of an
 * entry or of a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient DynamicObjectType rowType;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return rowType;
    }
}
