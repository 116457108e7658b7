/*
 * Stand-in for the kd.bos platform (the host): a business error shown to the user.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
