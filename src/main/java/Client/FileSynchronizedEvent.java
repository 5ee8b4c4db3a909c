package Client;

import java.util.EventObject;

/**
 * Event pairing a source with a text message; constructors without a message use the empty string,
 * constructors without a source use this class (EventObject takes no null source).
 */
public class FileSynchronizedEvent extends EventObject {
    private static final long serialVersionUID = -5556247162271636387L;

    private String message;

    public FileSynchronizedEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public FileSynchronizedEvent(Object source) {
        this(source, "");
    }

    public FileSynchronizedEvent(String message) {
        this(FileSynchronizedEvent.class, message);
    }

    public FileSynchronizedEvent() {
        this(FileSynchronizedEvent.class, "");
    }

    public String getMessage() {
        return message;
    }

    public String toString() {
        return getClass().getName() + "[source = " + getSource() + ", message = " + message + "]";
    }
}
