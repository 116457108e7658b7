/*
 * Stand-in for the kd.bos platform (the host): a trace span; this stand-in records nothing.
 */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
        // nothing was recorded
    }
}
