/*
 * Checked exception keeping an actual and an expected size with its message; its own message field
 * stays null.
 */
package Client;

public class FileSizeReceiveException extends Exception {
    String message = null;
    long factsize = 0, expectedsize = 0;

    public FileSizeReceiveException(String message, long factsize, long expectedsize) {
        super(message);
        this.factsize = factsize;
        this.expectedsize = expectedsize;
    }
}
