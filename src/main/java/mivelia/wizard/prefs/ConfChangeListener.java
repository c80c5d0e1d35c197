/*
 * A callback bound to one preference entry. Each change is handed to the listener's action as an
 * Event carrying the new value, and the id tells listeners apart in the log.
 */
package mivelia.wizard.prefs;

import java.util.function.Consumer;

/**
 * Hears the new values of one preference entry.
 *
 * @param <T> the type of the entry's values
 */
public class ConfChangeListener<T> {
    /**
     * The field is package-private, so code in this package can read it for logging.
     */
    final String id;
    private final Consumer<Event<T>> action;

    /**
     * Creates the listener.
     *
     * @param id who listens, for the log
     * @param action called with each change
     */
    public ConfChangeListener(String id, Consumer<Event<T>> action) {
        this.id = id;
        this.action = action;
    }

    void changed(T newValue) {
        // Each change creates a new Event. A null value is passed through unchanged.
        action.accept(new Event<>(newValue));
    }

    /**
     * A change of an entry's value.
     *
     * @param <T> the type of the value
     */
    public static final class Event<T> {
        private final T newValue;

        /**
         * The constructor is private, so only ConfChangeListener can create events.
         */
        private Event(T newValue) {
            this.newValue = newValue;
        }

        /**
         * The value set.
         *
         * @return the value
         */
        public T getNewValue() {
            return newValue;
        }
    }
}
