/*
 * Lets a caller wait until this panel is hidden, and while glass is on, swallows input so the
 * window under it cannot be used. On the event dispatch thread startBlocking enters a secondary
 * event loop; on other threads it waits on the loops list. Hiding the panel through
 * setVisible(false) ends both, exiting every loop and waking every waiter under the same lock. A
 * caller that starts blocking after the panel is already hidden returns at once.
 */
package mivelia.ui.bits;

import java.awt.EventQueue;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * A panel that can block its caller until it is hidden. Shown as a frame's glass pane while glass
 * is active, it takes the mouse and key events, so the frame behind can't be used.
 */
public class GlassBlockablePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Its methods do nothing; registering it is what makes the panel, rather than components
     * beneath it, receive mouse events.
     */
    private final MouseAdapter mouseBlocker = new MouseAdapter() {
    };
    private final KeyAdapter keyBlocker = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            e.consume();
        }

        @Override
        public void keyReleased(KeyEvent e) {
            e.consume();
        }

        @Override
        public void keyTyped(KeyEvent e) {
            e.consume();
        }
    };
    /**
     * Secondary loops entered and not yet exited; the list is also the monitor that waiters off
     * the dispatch thread wait on.
     */
    private final List<SecondaryLoop> loops = new ArrayList<>();
    private boolean glassActive;

    /** Creates the panel, with glass active. */
    public GlassBlockablePanel() {
        // glassActive starts false, so this call does register the blockers.
        setGlassActive(true);
    }

    /**
     * Whether the panel takes the events of the frame behind it.
     *
     * @param active true to take them
     */
    public void setGlassActive(boolean active) {
        // Keeps the same listeners from being added or removed twice.
        if (active == glassActive) {
            return;
        }
        glassActive = active;
        if (active) {
            addMouseListener(mouseBlocker);
            addMouseMotionListener(mouseBlocker);
            addMouseWheelListener(mouseBlocker);
            addKeyListener(keyBlocker);
        } else {
            removeMouseListener(mouseBlocker);
            removeMouseMotionListener(mouseBlocker);
            removeMouseWheelListener(mouseBlocker);
            removeKeyListener(keyBlocker);
        }
        // As a focus cycle root, the panel keeps Tab traversal within itself while active.
        setFocusCycleRoot(active);
    }

    /**
     * Returns only when this panel is hidden. On the event dispatch thread events go on being
     * dispatched meanwhile, so the window keeps working.
     */
    public void startBlocking() {
        if (EventQueue.isDispatchThread()) {
            // Created before locking; if the panel turns out to be hidden, the loop is dropped
            // without being entered.
            SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
            synchronized (loops) {
                // Checked and added under the lock that setVisible(false) takes, so a hide either
                // comes before the check or finds this loop in the list.
                if (!isVisible()) {
                    return;
                }
                loops.add(loop);
            }
            // Entered outside the lock, so event dispatch and the hiding call can take the lock
            // meanwhile; enter returns once exit is called.
            loop.enter();
        } else {
            synchronized (loops) {
                // The loop re-checks visibility after every wake, including spurious ones.
                while (isVisible()) {
                    try {
                        loops.wait();
                    } catch (InterruptedException e) {
                        // Interruption ends the wait early, perhaps with the panel still visible,
                        // and the interrupt flag is set again for the caller to see.
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // The panel is hidden first, so waiters woken below see isVisible return false.
        super.setVisible(visible);
        if (!visible) {
            synchronized (loops) {
                // Every loop is exited and the list emptied, so a later startBlocking starts
                // afresh; showing the panel wakes nobody.
                loops.forEach(SecondaryLoop::exit);
                loops.clear();
                loops.notifyAll();
            }
        }
    }
}
