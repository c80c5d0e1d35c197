/*
 * A checked exception carrying only a message, so callers must catch or declare it.
 */
package mivelia.io;

/**
 * A checked failure of the wizard's own logic.
 */
public class WzdException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message what went wrong
     */
    public WzdException(String message) {
        super(message);
    }
}
