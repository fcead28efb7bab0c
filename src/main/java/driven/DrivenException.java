package driven;

/** The program's unchecked failure: a message, a cause, or both. */
public class DrivenException extends RuntimeException {

    public DrivenException() {
    }

    public DrivenException(String message) {
        super(message);
    }

    public DrivenException(Throwable cause) {
        super(cause);
    }

    public DrivenException(String message, Throwable cause) {
        super(message, cause);
    }
}
