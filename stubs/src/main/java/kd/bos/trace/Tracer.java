/*
 * Stand-in for the kd.bos platform (the host): opens trace spans, which record nothing here.
 */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String name, String type) {
        return new TraceSpan();
    }
}
