/*
 * Stand-in for the kd.bos platform (the host): localized texts. It answers the text the code
 * carries, which is the text of its own language.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
