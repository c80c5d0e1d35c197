/*
 * Lets a component keep ActionListeners in a Swing EventListenerList it owns and fire its own
 * action events to them. The list is supplied by the caller and may be shared, so other listener
 * types in it are left alone. Every event goes out with the component as its source.
 */
package mivelia.ui.bits;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.EventListenerList;

/**
 * Keeps a component's own action listeners in its listener list and fires actions from it.
 */
public class JPOActioner {
    private final Component source;
    private final EventListenerList list;

    /**
     * Creates the helper.
     *
     * @param source the source of the fired events
     * @param list the list holding the listeners
     */
    public JPOActioner(Component source, EventListenerList list) {
        this.source = source;
        this.list = list;
    }

    /**
     * Adds a listener.
     *
     * @param l the listener
     */
    public void addOwnActionListener(ActionListener l) {
        list.add(ActionListener.class, l);
    }

    /**
     * Removes a listener.
     *
     * @param l the listener
     */
    public void removeOwnActionListener(ActionListener l) {
        list.remove(ActionListener.class, l);
    }

    /** Removes every action listener. */
    public void clearOwnActionListeners() {
        // getListeners returns a new array, so removing from the list while looping over that
        // array is allowed.
        for (ActionListener l : list.getListeners(ActionListener.class)) {
            list.remove(ActionListener.class, l);
        }
    }

    /**
     * Sends each listener an action event from the source.
     *
     * @param command the action command
     */
    public void fireOwnAction(String command) {
        // One event object goes to all listeners, with its modifiers and when both zero.
        ActionEvent e = new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command);
        // Listeners run in the order getListeners gives, on the caller's thread, and a listener
        // that throws stops the rest.
        for (ActionListener l : list.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }
}
