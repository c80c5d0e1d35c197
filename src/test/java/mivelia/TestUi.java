/*
 * Drives the running program's Swing windows from a test thread as a user would: start sets the
 * home folder, launches the program and waits for its main window; finders walk container trees;
 * actions and reads run on the event dispatch thread through onEdt; and waitFor polls until the
 * program's reaction shows. Actions that may open a modal dialog go through click, which returns
 * at once, so the test can then find that dialog with dialogWith and answer it. Log checks read
 * the lines the program's log recorder has kept.
 */
package mivelia;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/** Drives the program's windows in tests, as a user would. */
public final class TestUi {
    private TestUi() {
    }

    /** Runs on the event dispatch thread and waits. */
    public static <T> T onEdt(Callable<T> c) throws Exception {
        // invokeAndWait throws an Error when called from the dispatch thread, so such calls run
        // directly.
        if (EventQueue.isDispatchThread()) {
            return c.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException, which ends
                // the test.
                throw new IllegalStateException(e);
            }
        });
        return result.get();
    }

    /** Waits until a condition holds, checked on the event dispatch thread. */
    public static void waitFor(String what, BooleanSupplier cond) throws Exception {
        // Checked every 50 ms for up to 30 seconds; a condition already true returns without
        // sleeping, and an exception from it ends the wait.
        long end = System.currentTimeMillis() + 30_000;
        while (!onEdt(cond::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Every component of a type below a container that the predicate accepts. */
    public static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        // Depth first, each component before its children, in component order; a match that is
        // itself a container is searched too. The tree is read on the calling thread.
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(all((Container) c, type, p));
            }
        }
        return found;
    }

    /** The first component of a type below a container that the predicate accepts. */
    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        List<T> found = all(root, type, p);
        if (found.isEmpty()) {
            throw new AssertionError("no " + type.getSimpleName() + " found");
        }
        return found.get(0);
    }

    /** The button with a label below a container. */
    public static AbstractButton button(Container root, String text) {
        // isShowing skips hidden buttons with the same label, such as those of a panel no longer
        // shown.
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    /** The item of a menu in the window's menu bar; a submenu's item names the submenu first. */
    public static JMenuItem menuItem(JFrame frame, String... path) {
        JMenuItem item = null;
        Component[] items = frame.getJMenuBar().getComponents();
        for (String name : path) {
            item = null;
            for (Component c : items) {
                // No break: among siblings with the same label the last one wins.
                if (c instanceof JMenuItem && name.equals(((JMenuItem) c).getText())) {
                    item = (JMenuItem) c;
                }
            }
            if (item == null) {
                throw new AssertionError("no menu item " + name);
            }
            // Only a JMenu leads on; after a plain item the next name finds nothing. Example:
            // Options, Original Files After Encrypting, Delete walks the bar, that submenu, then
            // its items.
            items = item instanceof JMenu ? ((JMenu) item).getMenuComponents() : new Component[0];
        }
        return item;
    }

    /** Clicks a button later, so that a dialog or panel it opens can block. */
    public static void click(AbstractButton b) {
        // doClick on the dispatch thread blocks while a modal dialog it opens is up; queueing it
        // lets the test thread go on to answer the dialog.
        EventQueue.invokeLater(b::doClick);
    }

    /** Waits for a showing dialog holding a component of a type. */
    public static JDialog dialogWith(Class<? extends Component> type) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        waitFor("a dialog with a " + type.getSimpleName(), () -> {
            for (Window w : Window.getWindows()) {
                // The first showing dialog in getWindows order that holds such a component is
                // taken.
                if (w instanceof JDialog && w.isShowing() && !all((JDialog) w, type, c -> true).isEmpty()) {
                    found.set((JDialog) w);
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    /** Answers the next passphrase dialog: types the text and presses Enter. */
    public static void answerPin(String pin) throws Exception {
        JDialog d = dialogWith(JPasswordField.class);
        onEdt(() -> {
            JPasswordField f = find(d, JPasswordField.class, x -> true);
            f.setText(pin);
            // postActionEvent fires the field's action listeners, as Enter does.
            f.postActionEvent();
            return null;
        });
    }

    /** Reads and closes the next message dialog. */
    public static String takeMessage() throws Exception {
        JDialog d = dialogWith(JOptionPane.class);
        return onEdt(() -> {
            JOptionPane op = find(d, JOptionPane.class, x -> true);
            // dispose closes the dialog without choosing any of its options.
            String msg = String.valueOf(op.getMessage());
            d.dispose();
            return msg;
        });
    }

    /** Sets the text of a text component. */
    public static void type(JTextComponent c, String text) throws Exception {
        onEdt(() -> {
            c.setText(text);
            return null;
        });
    }

    /** The messages the Message Log holds so far. */
    @SuppressWarnings("unchecked")
    public static List<String> logLines() {
        try {
            return onEdt(() -> {
                // Element 0 of the recorder info is taken as the list model of recorded events;
                // getFormattedMessage gives each message with its arguments filled in, without
                // level or logger.
                DefaultListModel<ILoggingEvent> m = (DefaultListModel<ILoggingEvent>) Log.fetchLogRecorderInfo()[0];
                List<String> lines = new ArrayList<>();
                for (int i = 0; i < m.size(); i++) {
                    lines.add(m.get(i).getFormattedMessage());
                }
                return lines;
            });
        } catch (Exception e) {
            // Wrapped because the BooleanSupplier conditions that call this can't throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** Waits for the log to hold a message containing a text. */
    public static void waitForLog(String text) throws Exception {
        waitFor("a log line with " + text, () -> logLines().stream().anyMatch(l -> l.contains(text)));
    }

    /** Waits for a message among those logged after the first ones. */
    public static void waitForLine(int from, String line) throws Exception {
        waitFor("the log line " + line, () -> {
            List<String> lines = logLines();
            return lines.subList(from, lines.size()).contains(line);
        });
    }

    /** Starts the program with a home folder of its own and waits for its main window. */
    public static JFrame start(Path home, String... args) throws Exception {
        // Set before main runs, so paths the program derives from user.home fall under the given
        // folder.
        System.setProperty("user.home", home.toString());
        mivelia.wizard.EncryptionWizard.main(args);
        AtomicReference<JFrame> frame = new AtomicReference<>();
        waitFor("the main window", () -> {
            // The first showing JFrame found is taken as the main window.
            for (Frame f : Frame.getFrames()) {
                if (f instanceof JFrame && f.isShowing()) {
                    frame.set((JFrame) f);
                    return true;
                }
            }
            return false;
        });
        return frame.get();
    }

    /** Makes a PKCS12 file with an RSA key pair under each alias, using the JDK's keytool. */
    public static Path keystore(Path file, String pass, String... aliases) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        for (String alias : aliases) {
            // Each run adds one 2048-bit RSA key pair to the same file, with one password for
            // store and key; the first run creates the file.
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", alias, "-keyalg", "RSA",
                    "-keysize", "2048", "-dname", "CN=" + alias, "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", pass, "-keypass", pass)
                    .inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        return file;
    }
}
