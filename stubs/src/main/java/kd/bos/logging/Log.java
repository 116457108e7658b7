/*
 * Stand-in for the kd.bos platform (the host): a logger that writes to standard error.
 */
package kd.bos.logging;

public class Log {

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) {
        System.err.println("INFO  " + name + " - " + msg);
    }

    public void warn(Throwable e) {
        System.err.println("WARN  " + name + " - " + e);
    }

    public void error(Throwable e) {
        System.err.println("ERROR " + name + " - " + e);
    }
}
