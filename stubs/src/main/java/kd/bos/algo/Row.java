/*
 * Stand-in for the kd.bos platform (the host): one row of a DataSet; labels are case-insensitive.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String label) {
        Object v = values.get(label.toUpperCase());
        return v == null ? null : ((Number) v).longValue();
    }

    public BigDecimal getBigDecimal(String label) {
        Object v = values.get(label.toUpperCase());
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }
}
