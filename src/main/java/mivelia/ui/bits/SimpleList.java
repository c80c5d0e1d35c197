/*
 * A JList subclass that adds nothing to its parent beyond taking its values from the given model.
 */
package mivelia.ui.bits;

import javax.swing.JList;
import javax.swing.ListModel;

/**
 * A list of plain values.
 *
 * @param <E> the type of the values
 */
public class SimpleList<E> extends JList<E> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the list.
     *
     * @param model the values
     */
    public SimpleList(ListModel<E> model) {
        super(model);
    }
}
