package driven.common;

/** The program's checked failure: a message and its cause. */
public class DrivenCheckedException extends Exception {

    public DrivenCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
