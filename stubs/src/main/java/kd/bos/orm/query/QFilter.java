/*
 * Stand-in for the kd.bos platform (the host): a query condition on an entity's property. and/or
 * append a condition and return this; the whole renders with explicit parentheses.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nexts = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nexts.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nexts.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** The SQL of this condition; column gives the column of a property, params takes the values. */
    public String toSql(UnaryOperator<String> column, List<Object> params) {
        String sql;
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            params.addAll(values);
            sql = values.isEmpty() ? "(1 = 0)" : "(" + column.apply(property) + " IN (" + "?, ".repeat(values.size() - 1) + "?))";
        } else {
            params.add(value);
            sql = "(" + column.apply(property) + " " + ("!=".equals(cp) ? "<>" : cp) + " ?)";
        }
        for (Object[] next : nexts) {
            sql = "(" + sql + " " + next[0] + " " + ((QFilter) next[1]).toSql(column, params) + ")";
        }
        return sql;
    }
}
