/*
 * Stand-in for the kd.bos platform (the host): turns the result set of DB.query into a value.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
