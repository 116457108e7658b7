/*
 * Stand-in for the kd.bos platform (the host): one data object. Getters give the type's default
 * for a missing value ("" text, 0 numbers, false, null dates); get and set of a name the type does
 * not have throw.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String name) {
        check(name);
        Object v = values.get(name);
        DynamicObjectType entryType = type.getEntryType(name);
        if (v == null && entryType != null) {
            v = new DynamicObjectCollection(entryType);
            values.put(name, v);
        }
        return v;
    }

    public void set(String name, Object value) {
        check(name);
        values.put(name, value);
    }

    /** Whether a value was set under this name (loaded or assigned). */
    public boolean containsProperty(String name) {
        // In this stub the answer depends on whether a value is stored, so a property the type has
        // but that was never loaded or set gives false; the platform's DynamicObject instead
        // answers whether the object's type has the property.
        return values.containsKey(name);
    }

    private void check(String name) {
        if (!type.hasProperty(name)) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? "" : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) v;
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
