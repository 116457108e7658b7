/*
 * Stand-in for the kd.bos platform (the host): string helpers.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
