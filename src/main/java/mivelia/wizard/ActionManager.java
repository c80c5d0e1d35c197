/*
 * Keeps a process-wide registry of action managers, keyed by name. Each manager maps string keys
 * to Swing Actions that call back into its owner. Plain actions wrap a function of the owner and
 * the event. PrefToggle binds a Boolean preference to a checkbox through the action's SELECTED_KEY
 * property.
 */
package mivelia.wizard;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;

/**
 * The named actions of one part of the program, found by the part's name.
 *
 * @param <T> the type of the part whose methods the actions run
 */
public class ActionManager<T> {
    /**
     * A concurrent map, so lookups and registrations from different threads do not corrupt it.
     */
    private static final Map<String, ActionManager<?>> MANAGERS = new ConcurrentHashMap<>();

    private final T owner;
    private final Map<String, Action> actions = new HashMap<>();

    /**
     * Creates the manager of a part and registers it under the part's name.
     *
     * @param name the part's name
     * @param owner the part
     */
    public ActionManager(String name, T owner) {
        this.owner = owner;
        // A second manager built with the same name replaces the first in the registry.
        MANAGERS.put(name, this);
    }

    /**
     * The manager registered under a name.
     *
     * @param name the part's name
     * @return the manager, or null when there is none
     */
    public static ActionManager<?> getManager(String name) {
        return MANAGERS.get(name);
    }

    /**
     * The action of a key.
     *
     * @param key the action's key
     * @return the action, or null when there is none
     */
    public Action getAction(String key) {
        return actions.get(key);
    }

    /**
     * Adds an action that runs a method of the part.
     *
     * @param key the action's key
     * @param name the action's display name
     * @param fn the method, given the part and the event
     * @return the action
     */
    @SuppressWarnings("serial")
    public Action add(String key, String name, BiConsumer<T, ActionEvent> fn) {
        // The action holds the owner and calls fn with it on each event. A method reference such
        // as GuiMode::encrypt fits this shape.
        Action a = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                fn.accept(owner, e);
            }
        };
        // Adding under a key that is already used replaces the earlier action, and the method
        // returns the new one.
        actions.put(key, a);
        return a;
    }

    /** An action bound to one Boolean preference, shown as a checkbox. */
    @SuppressWarnings("serial")
    public class PrefToggle extends AbstractAction {
        private final Supplier<Boolean> getter;
        private final Consumer<Boolean> setter;

        /**
         * Creates the toggle and adds it to the manager.
         *
         * @param key the action's key
         * @param name the checkbox's label
         * @param getter reads the preference, null meaning false
         * @param setter sets the preference
         */
        public PrefToggle(String key, String name, Supplier<Boolean> getter, Consumer<Boolean> setter) {
            // The name becomes the action's NAME, which a checkbox built from the action uses as
            // its label.
            super(name);
            this.getter = getter;
            this.setter = setter;
            // The toggle registers itself with the enclosing manager, so it can be looked up by
            // key like any other action.
            actions.put(key, this);
        }

        /**
         * A checkbox showing the preference's value now, setting it when ticked or cleared.
         *
         * @return the checkbox
         */
        public JCheckBox makeCheckBox() {
            // The current preference is copied into SELECTED_KEY before the checkbox is built, so
            // the box starts out matching it. A null preference shows as unticked.
            putValue(SELECTED_KEY, Boolean.TRUE.equals(getter.get()));
            return new JCheckBox(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Reads the selection that the checkbox has just stored in SELECTED_KEY and writes it
            // to the preference.
            setter.accept(Boolean.TRUE.equals(getValue(SELECTED_KEY)));
        }
    }
}
