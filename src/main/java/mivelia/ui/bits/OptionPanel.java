package mivelia.ui.bits;

import mivelia.Constants;
import mivelia.Log;
import mivelia.ui.UIU;
import mivelia.util.PrefixedLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;

/**
 * A generic panel that can be used to populate a dialog. The panel can be given
 * arbitrary additional UI, and must return a fixed status depending on how the
 * panel was closed by the user.
 */
public class OptionPanel extends GlassBlockablePanel {

    /**
     * The status of a result. Pretty self-explanatory. We provide a method for
     * mapping to the much simpler Constants.LocalStatus (used by things such as
     * wizards).
     *
     */
    public static enum OptPanelStatus {
        /**
         * Used only to denote that no status has been set.
         */
        UNKNOWN,
        /**
         * The user cancelled, or closed abruptly via the close button or
         * escape.
         *
         */
        CANCEL,
        /**
         * The user went back or wants to go back.
         */
        RETREAT,
        /**
         * The user has approved and wants to advance or is finishing.
         */
        ADVANCE;

        /**
         * Translate this to the operationally equivalent local status.
         * RETREAT will become CANCEL.
         *
         * @return the operationally equivalent local status
         */
        public final Constants.LocalStatus asLocalStatus() {
            switch (this) {
                case UNKNOWN:
                    return Constants.LocalStatus.UNKNOWN;
                case CANCEL:
                case RETREAT:
                    return Constants.LocalStatus.CANCEL;
                // RETREAT and CANCEL collapse to the same local status, so callers that convert
                // cannot tell back from cancel.
                case ADVANCE:
                    return Constants.LocalStatus.OKAY;
                default:
                    // This is reached only if a constant is added to the enum without a case here.
                    throw new IllegalStateException();
            }
        }

    }

    /**
     * Generate a new button for the panel.
     *
     *
     */
    protected static interface ButtonMaker
            extends Function<OptionPanel, JButton> {

        /**
         * Make a button to be added to the panel. This should configure the
         * button as well that it will come integrated.
         *
         * @param panel the panel the button is created for, aka its parent if
         *        it is contained, or its future parent
         * @return the configured button
         */
        public abstract JButton clickFor(OptionPanel panel);

        /**
         * The default delegates so that a ButtonMaker can be passed wherever a Function is
         * expected.
         */
        @Override
        public default JButton apply(OptionPanel panel) {
            return clickFor(panel);
        }

    }

    /**
     * Utility method to arrange panel components that are most commonly seen in
     * panels.
     *
     * @param basis the basis panel on which I will arrange the specified
     *        components
     * @param msgLabel the (top) label to present the main message
     * @param middle the component placed below the content, typically for help
     *        text
     * @return the content panel and the button panel, in that order
     */
    public static JPanel[] arrangePanelsInto(JPanel basis, JLabel msgLabel,
            JComponent middle) {
        msgLabel.setAlignmentX(0.5f);
        Font mlf = msgLabel.getFont();
        // Calling this twice on the same label compounds the scaling. A 12pt font becomes 15pt,
        // then 18.75pt.
        msgLabel.setFont(mlf.deriveFont(mlf.getSize2D() * 1.25f));
        JPanel msgLabels = new JPanel(new BorderLayout());
        msgLabels.setOpaque(false);
        msgLabels.add(Box.createVerticalStrut(3), BorderLayout.NORTH);
        msgLabels.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        msgLabels.add(msgLabel, BorderLayout.SOUTH);
        middle.setAlignmentX(0.5f);
        Box middleBox = Box.createHorizontalBox();
        middleBox.add(Box.createRigidArea(new Dimension(16, 0)));
        middleBox.add(middle);
        middleBox.add(Box.createRigidArea(new Dimension(16, 0)));
        JPanel middlePanel = new JPanel(new BorderLayout());
        middlePanel.setOpaque(false);
        middlePanel.add(middleBox, BorderLayout.NORTH);
        middlePanel.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        middlePanel.add(Box.createVerticalStrut(6), BorderLayout.SOUTH);
        JPanel buttonPanel = new JPanel(new GridLayout(1, 0));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(32, 16, 32, 16));
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(buttonPanel);
        buttonBox.add(Box.createHorizontalGlue());

        // This is a single row with equal widths and an 8px horizontal gap between buttons.
        JPanel buttonShift = new JPanel(new GridLayout(1, 0, 8, 0));
        buttonShift.setOpaque(false);
        basis.setDoubleBuffered(true);
        basis.setLayout(new BorderLayout());
        basis.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
        Box topBox = Box.createVerticalBox();
        Box bottomBox = Box.createHorizontalBox();
        basis.add(topBox, BorderLayout.CENTER);
        basis.add(bottomBox, BorderLayout.SOUTH);
        // The order is message, then content, then the middle component, which keeps the help text
        // below the content.
        topBox.add(msgLabels);
        topBox.add(buttonBox);
        topBox.add(middlePanel);
        bottomBox.add(Box.createHorizontalGlue());
        bottomBox.add(buttonShift);
        bottomBox.add(Box.createHorizontalGlue());
        // The first element is the centred grid placed between the message and the middle
        // component, and callers put the content there. The second is the row at the bottom, and
        // callers put the buttons there. setupPanelImpl depends on this order.
        return new JPanel[] {buttonPanel, buttonShift};
    }

    /**
     * The back button uses the NO kind relabelled, and the next button uses the OK kind
     * relabelled.
     */
    protected static final ButtonMaker
            CANCEL_BUTTONER = panel -> mkControl(UIU.OptionButton.CANCEL,
                    OptPanelStatus.CANCEL, panel, null),
            BACK_BUTTONER = panel -> mkControl(UIU.OptionButton.NO,
                    OptPanelStatus.RETREAT, panel, "\u25c1 Back"),
            OKAY_BUTTONER = panel -> mkControl(UIU.OptionButton.OK,
                    OptPanelStatus.ADVANCE, panel, null),
            NEXT_BUTTONER =
                    panel -> mkControl(UIU.OptionButton.OK, OptPanelStatus.ADVANCE, panel, "Next \u25b7");

    /**
     * The standard button producing functional. Takes a panel and returns the
     * status-to-button map.
     *
     */
    protected static final Function<OptionPanel, SBMap>
            STD_BUTTONS_MAP = (panel) -> {
                // This flag is set only here, as a side effect. adjustButtonVisibility does
                // nothing unless a panel went through this map.
                panel.standardButtons = true;
                SBMap map = new SBMap();
                map.put(OptPanelStatus.RETREAT, BACK_BUTTONER.clickFor(panel));
                map.put(OptPanelStatus.CANCEL, CANCEL_BUTTONER.clickFor(panel));
                map.put(OptPanelStatus.ADVANCE, NEXT_BUTTONER.clickFor(panel));
                return map;
            };

    /**
     * The map of status to buttons.
     *
     */
    @SuppressWarnings("serial")
    protected static class SBMap
            extends EnumMap<OptPanelStatus, JButton> {

        /**
         * Construct a status-button map.
         */
        public SBMap() {
            super(OptPanelStatus.class);
        }

        /**
         * The ordered collection of all main buttons, that is RETREAT, then
         * CANCEL, then ADVANCE.
         *
         * @return the ordered collection as specified above
         */
        public Collection<JButton> mainButtons() {
            // The result always has three entries, with null for any status missing from the map.
            return Arrays.asList(get(OptPanelStatus.RETREAT),
                    get(OptPanelStatus.CANCEL), get(OptPanelStatus.ADVANCE));
        }

    }

    /**
     * The property constant used when my status changes as the result of
     * panel's lifecycle.
     *
     */
    private static final String STATUS_PROPERTY = "ewOptionStatus";

    /**
     * The logger used internally.
     *
     */
    protected final Logger logger =
            new PrefixedLogger(Log.getFor(OptionPanel.class),
                    (logger, source) -> {
                        // The prefix reads like "OptionPanel:UNSET" until setupPanel sets the
                        // identifier.
                        OptionPanel op = (OptionPanel)source;
                        return op.getClass().getSimpleName() + ':' + op.ident;
                    }, this);

    private String ident = "UNSET";
    private final JPOActioner ownActions;
    /**
     * This is volatile because getStatus reads it without the lock, while setStatus writes it
     * under the lock and showPanelFocusOn writes it without the lock.
     */
    private volatile OptPanelStatus status = OptPanelStatus.UNKNOWN;
    /**
     * My status-to-button map if available. Can be filled, it's only exposed
     * after setting up the panel.
     */
    protected SBMap sbmap;
    private ResourceBundle rsrcBundle;
    private String rsrcPrefix;
    /**
     * These fields stay null until setupPanel runs. setMessage, setHelpText, setContent and
     * setButtons all need setup to have happened first.
     */
    private JPanel contentPanel, buttonPanel;
    private JLabel messageLabel;
    private JComponent helpComp;
    private String selectedOption;
    private boolean standardButtons;

    /**
     * Manual construction constructor for deferred prep.
     */
    protected OptionPanel() {
        super();
        // The helper shares this panel's listener list.
        this.ownActions = new JPOActioner(this, this.listenerList);
        this.sbmap = new SBMap();
        this.standardButtons = false;
    }

    /**
     * Main/plain constructor.
     *
     * @param bundle the resource bundle under which this panel will look up
     *        resources such as messages, must not be null
     * @param b_prefix the prefix for message keys, or null for none; keys are
     *        then looked up as prefix.key
     */
    protected OptionPanel(ResourceBundle bundle, String b_prefix) {
        // this() runs first so the map and the action helper exist before the bundle is set.
        this();
        this.setBundledMessages(bundle, b_prefix);
    }

    /**
     * Construct a panel that presents several options to the user as buttons.
     * Each option is presented with its respective button. Pressing of an
     * option sets the selected option String property to the respective
     * option, and the status to ADVANCE, then conclude(JButton) is invoked. The
     * options may also be passed as JButtons, in which case the given buttons
     * are used as is but action listeners are added.
     *
     * @param idn the identifying name for this panel when logging
     * @param message the message on top of the options or null for none, may be
     *        a label or anything that is toString-ed
     * @param help optional help text or component provided below the options;
     *        everything that isn't a JLabel or JTextComponent is added as
     *        stringified text
     * @param options the options to provide as buttons. These buttons will be
     *        modified to suit the intended main button look, on the Strings
     *        provided it constructs JButtons for you in exactly the way the
     *        defaults suit. Note that as this almost certainly makes your
     *        orientation go vertical, it is further advised to not provide all
     *        too many options. The titles of the buttons will be used to
     *        determine their action commands.
     * @param extraButtons the additional button(s) beyond the options you
     *        specify, may be null or empty
     * @return the option buttons in the order given
     */
    protected Component[] setupPanelWithOptions(String idn, Object message,
            Object help, List<Object> options, Collection<JButton> extraButtons) {
        final int optN = options.size();
        // This is one column with a 16px vertical gap. An empty option list gives zero rows, which
        // GridLayout accepts, and produces an empty panel.
        final JPanel options_panel = new JPanel(new GridLayout(optN, 1, 0, 16));
        options_panel.setOpaque(false);
        final Component[] result_form = options.stream() // not parallel
                .map((o) -> {
                    final String actc;
                    final JButton opt_button;
                    if (o instanceof JButton) {
                        opt_button = (JButton) o;
                        // An AbstractButton without an explicit action command reports its text,
                        // so the label may become the option.
                        actc = opt_button.getActionCommand();
                    } else if (o instanceof String) {
                        actc = (String) o;
                        opt_button = new JButton(actc);
                    } else {
                        // Any other element, including null, aborts before setupPanel, so it is
                        // not logged there.
                        throw new Error("totally unprepared for this");
                    }
                    UIU.OptionButton.applyGlobalDefaults(opt_button);
                    // Option buttons carry ADVANCE so that conclude accepts them rather than
                    // logging a warning. They sit in the content, so setButtons never enters them
                    // into sbmap.
                    setStatusForReturn(opt_button, OptPanelStatus.ADVANCE);
                    opt_button.addActionListener((e) -> {
                        // The option is set before conclude so that the fired StatusChange carries
                        // it.
                        this.selectedOption = actc;
                        this.conclude(opt_button);
                    });
                    options_panel.add(opt_button);
                    return opt_button;
                }).toArray(Component[]::new);
        this.setupPanel(idn, message, help, options_panel, extraButtons);
        return result_form;
    }

    /**
     * Completely accommodate this panel with minimal effort. The given buttons
     * are added to the button panel.
     *
     * @param idn the name/identifier for this panel used in logging
     * @param message the message to be displayed, or a label provided by a
     *        subclass, where this input is dropped completely in the latter; if
     *        you need to access the message label before the setup is complete
     *        you need to use the protected getter, this method can be overriden
     *        to take a hook doing your stuff
     * @param help an optional component placed below the input content panel, to
     *        be used for helpful information (varchar), it is typically a
     *        JLabel or JTextPane, or JTextArea and set to the respective
     *        requirements
     * @param content the component that must be provided the user for input or
     *        reference, may be null for none
     * @param buttons the to be added buttons or null/empty for none
     */
    protected void setupPanel(
            String idn,
            Object message,
            Object help,
            JComponent content,
            Collection<JButton> buttons) {
        try {
            this.setupPanelImpl(
                    idn,
                    message,
                    help,
                    content,
                    buttons);
        } catch (Throwable se) {
            // The failure is logged with the identifier and then rethrown unchanged. Since
            // setupPanelImpl declares no checked exceptions, the rethrow compiles.
            this.logger.error("panel '{}' setup failure", idn, se);
            throw se;
        }
    }

    private final void setupPanelImpl(
            String idn,
            Object message,
            Object help,
            JComponent content,
            Collection<JButton> buttons) {
        // A null identifier becomes the text "null".
        this.ident = String.valueOf(idn);
        final String init_ltxt = null;
        // A label passed in is used as is. Its text and visibility are not touched.
        if (message instanceof JLabel) {
            this.messageLabel = (JLabel) message;
        } else {
            this.messageLabel = new JLabel(init_ltxt, SwingConstants.CENTER);
            // A null message hides the label.
            this.setMessage(message != null ? message.toString() : null);
        }
        // Any other help object, including a non-text component, is shown as its toString text.
        if (help instanceof JLabel || help instanceof JTextComponent) {
            this.helpComp = (JComponent) help;
        } else {
            this.helpComp = new JLabel(init_ltxt, SwingConstants.CENTER);
            this.setHelpText(help != null ? help.toString() : null);
        }
        // This replaces this panel's layout and border and enlarges the message label's font.
        JPanel[] tbp = OptionPanel.arrangePanelsInto(this, this.messageLabel, this.helpComp);
        this.contentPanel = tbp[0];
        this.buttonPanel = tbp[1];
        // This keeps getButtons from wrapping a null property, which
        // Collections.unmodifiableCollection rejects. Only collections are ever stored under this
        // key, and the cast in getButtons depends on that.
        this.buttonPanel.putClientProperty(OptionPanel.class, Collections.emptyList());
        this.setContent(content);
        this.setButtons(buttons);
    }

    /**
     * Fetch my selected option.
     *
     * @return my selected option or null if none was supplied as usual
     * @see #setupPanelWithOptions(java.lang.String,
     * java.lang.Object, java.lang.Object, java.util.List,
     * java.util.Collection)
     */
    public String getSelectedOption() {
        return selectedOption;
    }

    /**
     * The title of the Okay/Next button used by this panel.
     *
     * @return the label
     */
    protected String getOkayButtonLabel() {
        // Shown with '!' appended on the last step, for example "Finish!".
        return "Finish"; // we use this only when it's the last panel
    }

    /**
     * Set the message used for this panel. The message will be centered with
     * the label. If the given message is null, the message label will be
     * hidden.
     *
     * @param message the message to be displayed
     */
    public void setMessage(String message) {
        if (message == null) {
            this.messageLabel.setVisible(false);
        } else {
            this.messageLabel.setText("<html><center>" + message + "</center></html>");
            this.messageLabel.setVisible(true);
        }
    }

    /**
     * Fetch the label displaying this panel's message. This is mainly useful
     * for changing font or size.
     *
     * @return my message label
     * @see #setupPanel(java.lang.String, java.lang.Object, java.lang.Object,
     * javax.swing.JComponent, java.util.Collection)
     */
    protected final JLabel getMessageLabel() {
        return Objects.requireNonNull(this.messageLabel);
    }

    /**
     * Set the secondary message which is often used for help or details. The
     * text is wrapped in html tags unless it already starts with them.
     *
     * @param hint the text to be used (varchar), may be left null to hide the
     *        message completely
     */
    public void setHelpText(String hint) {
        if (hint == null) {
            this.helpComp.setVisible(false);
        } else {
            // The prefix test is case-sensitive, so "<HTML>" text gets wrapped again.
            if (!hint.startsWith("<html>")) {
                hint = "<html>" + hint + "</html>";
            }
            if (this.helpComp instanceof JLabel) {
                ((JLabel) this.helpComp).setText(hint);
            } else if (this.helpComp instanceof JTextComponent) {
                ((JTextComponent) this.helpComp).setText(hint);
            }
            this.helpComp.setVisible(true);
        }
    }

    /**
     * Replace the help component used by this panel. Only labels and text
     * components are accepted; the new component is not added to the layout.
     *
     * @param newHelp the new help text component, null not allowed
     */
    protected void setHelpComponent(JComponent newHelp) {
        // null also fails both tests and is rejected here.
        if (!(newHelp instanceof JLabel) && !(newHelp instanceof JTextComponent)) {
            throw new IllegalStateException("unexpected text component type");
        }
        this.helpComp = newHelp;
    }

    /**
     * Fetch the help component provided by this panel. Use it to add further
     * properties, or if you changed type, to assign the contents of the help
     * text component.
     *
     * @return my help component same as passed to setupPanel
     */
    protected final JComponent getHelpComponent() {
        return Objects.requireNonNull(helpComp);
    }

    /**
     * Set the content used for this panel. This is the interactable component
     * where the user can input data or make selections. Hides the component if
     * null.
     *
     * @param content the new content
     */
    protected void setContent(JComponent content) {
        this.contentPanel.removeAll();
        // A null maximum size lets the size be computed from the layout again instead of a
        // previously set limit.
        this.contentPanel.setMaximumSize(null);
        if (content == null) {
            this.contentPanel.setVisible(false);
        } else {
            this.contentPanel.add(content);
            // Layout is done before the panel is shown so that it reflects the new child.
            this.validate();
            this.contentPanel.setVisible(true);
        }
    }

    /**
     * Replace my button panel with the specified buttons. A null or empty
     * collection will hide the whole panel. The button ordering will be
     * maintained. Buttons bearing a status code are entered into the
     * status-to-button map, which is cleared first. The existing buttons will
     * be removed.
     *
     * @param buttons the new buttons
     */
    protected void setButtons(Collection<JButton> buttons) {
        this.buttonPanel.removeAll();
        this.sbmap.clear();
        if (buttons == null) {
            buttons = Collections.emptyList();
        }
        // The caller's collection is stored as given, and getButtons returns a read-only view of
        // it.
        this.buttonPanel.putClientProperty(OptionPanel.class, buttons);
        if (buttons.isEmpty()) {
            this.buttonPanel.setVisible(false);
        } else {
            for (JButton b : buttons) {
                final OptPanelStatus bfr;
                // Buttons without a status are still shown but stay out of the map. If two buttons
                // carry the same status, the later one wins in the map.
                if ((bfr = getStatusForReturn(b)) != OptPanelStatus.UNKNOWN) {
                    this.sbmap.put(bfr, b);
                }
                this.buttonPanel.add(b);
            }
            // This runs after the buttons are added so that the size reflects them.
            UIU.constrainSizeToPreferred(buttonPanel, BoxLayout.LINE_AXIS);
            this.buttonPanel.setVisible(true);
        }
    }

    /**
     * Fetch the current buttons. This returned collection is immutable. Note
     * that although this is different from the status-to-button-map returned by
     * getStatusButtonMap here the main buttons may be included as well.
     *
     * @return the current buttons
     */
    protected Collection<JButton> getButtons() {
        // This is an unchecked cast that relies on only collections being stored under this key.
        return Collections.unmodifiableCollection((Collection<JButton>) this.buttonPanel.getClientProperty(OptionPanel.class));
    }

    /**
     * Fetch the current status-to-button mapping. This is a map of main buttons
     * to their respective statuses. The map returned is immutable.
     *
     * @return an immutable view on the status-to-button map
     */
    protected Map<OptPanelStatus, JButton> getStatusButtonMap() {
        // This is a read-only view, so it follows later changes made by setButtons.
        return Collections.unmodifiableMap(sbmap);
    }

    /**
     * Switch to bundled messages. The bundle must not be null. The prefix may
     * be null for none; otherwise keys are looked up as prefix.key.
     *
     * @param b_rb the language bundle
     * @param b_prefix the prefix for my messages, or null
     */
    protected final void setBundledMessages(ResourceBundle b_rb, String b_prefix) {
        this.rsrcBundle = Objects.requireNonNull(b_rb);
        // With the prefix "wiz", the key "title" is looked up as "wiz.title".
        this.rsrcPrefix = (b_prefix != null ? b_prefix + '.' : null);
    }

    /**
     * Format a message according to my message bundling rules. If the
     * specified key is not found in the resource bundle (with the prefix
     * prepended if given), null is returned.
     *
     * @param key the key used for the lookup, after prepending the prefix if it
     *        exists
     * @param args additional arguments to format to the message; if you do not
     *        specify any, it is by design not even passed to the MessageFormat
     *        machinery
     * @return the formatted message, or null if it could not be found
     */
    public final String msgFormat(String key, Object... args) {
        if (rsrcPrefix != null) {
            key = rsrcPrefix + key;
        }
        String patt;
        try {
            // A null key is not caught here. Only a missing key yields null.
            patt = rsrcBundle.getString(key);
        } catch (MissingResourceException mre) {
            return null;
        }
        // Without arguments the raw pattern is returned, so quote and brace escapes stay
        // unprocessed. With arguments, "Step {0} of {1}" and 2, 5 give "Step 2 of 5".
        return args.length == 0 ? patt : MessageFormat.format(patt, args);
    }

    /**
     * Adjust button visibility for a step of a sequence when the standard
     * buttons are in use. All buttons are made visible; the back button is
     * hidden on the first step, and on the last step the advance button's text
     * becomes the end label followed by '!'. The cancel button is untouched.
     *
     * @param step the 0-based index of the step-to-be
     * @param steps the total number of steps
     * @param endLabel a custom label for the last step, null for default
     */
    public final void adjustButtonVisibility(int step, int steps, String endLabel) {
        if (!this.standardButtons) {
            this.logger.warn("standard adjustButtonVisibility called when standard buttons are not in use, no action taken");
        } else {
            // Every button is made visible again first, so a back button hidden on step 0 shows on
            // later steps.
            this.getButtons().forEach((b) -> b.setVisible(true));
            final JButton ok_or_next, backBtn;
            if (step == 0 && (backBtn = this.sbmap.get(OptPanelStatus.RETREAT)) != null) {
                backBtn.setVisible(false);
            }
            // The lookup goes through sbmap, so it only affects buttons that setButtons entered
            // there. With step 2 of 3 steps and a null endLabel, the text becomes "Finish!". With
            // a single step, both this rule and the step-0 rule apply.
            if (step == steps - 1 && (ok_or_next = this.sbmap.get(OptPanelStatus.ADVANCE)) != null) {
                ok_or_next.setText((endLabel != null ? endLabel : getOkayButtonLabel()) + '!');
            }
        }
    }

    /**
     * Inspect the current status, which is a member of this panel. If a
     * concluding event has been registered this may as well be a member other
     * than UNKNOWN. In case of no conclusion it will be set correctly after
     * showPanelFocusOn (i.e. any of the various blocking show methods).
     *
     * @return the current status type of me
     */
    public final OptPanelStatus getStatus() {
        return this.status;
    }

    /**
     * Set my status to the provided status, fire the associated status change,
     * and return that object. You should most likely always use the procedure
     * conclude.
     *
     * @param status the new status, not null
     * @return the status change that was fired
     */
    protected synchronized StatusChange setStatus(OptPanelStatus status) {
        this.logger.trace("sS:  setting status to {} and firing change", status);
        this.status = Objects.requireNonNull(status);
        // The selected option is captured at the time of firing.
        StatusChange sc = new StatusChange(this.status, this.selectedOption);
        // With a null old value the change always fires, even when the status does not change.
        // Listeners run synchronously on this thread while the lock is held, so a call to
        // dontCloseSourcePanel made inside a listener is seen by conclude as soon as this returns.
        this.firePropertyChange(STATUS_PROPERTY, null, sc);
        this.logger.trace("sS:  done firing, result {}", sc);
        return sc;
    }

    /**
     * A change of status that was fired. This does not indicate a conclusion.
     * Listeners may keep the source panel open via dontCloseSourcePanel.
     *
     */
    @SuppressWarnings("PublicInnerClass")
    public class StatusChange
            extends EventObject {

        private final OptPanelStatus newStatus;
        private final String selectedClickCode;
        private boolean closeAfter = true;

        private StatusChange(OptPanelStatus newStatus, String cc) {
            super(OptionPanel.this);
            this.newStatus = newStatus;
            this.selectedClickCode = cc;
        }

        /**
         * Inspect my status value.
         *
         * @return my status as set
         */
        public final OptPanelStatus status() {
            return this.newStatus;
        }

        /**
         * Inspect my selected clickcode aka the result of getSelectedOption at
         * the time of creation.
         *
         * @return the clickcode selected
         */
        public final String selected() {
            return this.selectedClickCode;
        }

        @Override
        public OptionPanel getSource() {
            // override to narrow the type
            return (OptionPanel) super.getSource();
        }

        /**
         * Make this status change keep the source panel from closing after my
         * propagation. This will affect the blocking state and prevents the
         * panel from returning.
         */
        public final void dontCloseSourcePanel() {
            // This only has an effect while the change is being dispatched. Once setStatus has
            // returned, conclude has already read the flag.
            this.closeAfter = false;
        }

        @Override
        public String toString() {
            return super.toString() + "/[status=" + this.newStatus + ",selectedCC=" + this.selectedClickCode + ",closeAfter=" + this.closeAfter + "]";
        }

    } // class StatusChange

    /**
     * Add the specified consumer of status changes. In particular it may
     * decide whether to keep the panel from closing if implicated by the
     * change. These changes are propagated via a dedicated property.
     *
     * @param consumer the consumer to notify of status changes
     * @return the created property listener, for later removal
     */
    public PropertyChangeListener addStatusConsumer(
            Consumer<StatusChange> consumer) {
        final PropertyChangeListener edit_prop =
                pce -> consumer.accept((StatusChange) pce.getNewValue());
        this.addPropertyChangeListener(STATUS_PROPERTY, edit_prop);
        return edit_prop;
    }

    /**
     * Removes the status consumer that is handed as the return value from
     * addStatusConsumer of this class. The hand over of the consumer is avoided
     * to not require the instance before creating a new consumer for the target
     * instance.
     *
     * @param lsnr the listener that was added via addStatusConsumer
     */
    public void removeStatusConsumer(Object lsnr) {
        // Anything other than a PropertyChangeListener, including null, is ignored.
        if (lsnr instanceof PropertyChangeListener) {
            this.removePropertyChangeListener(STATUS_PROPERTY, (PropertyChangeListener) lsnr);
        }
    }

    /**
     * Add a listener for actions fired by this panel itself.
     *
     * @param userListener the listener to add
     */
    protected void addOwnActionListener(ActionListener userListener) {
        this.ownActions.addOwnActionListener(userListener);
    }

    /**
     * Remove a listener previously added with addOwnActionListener.
     *
     * @param userListener the listener to remove
     */
    protected void removeOwnActionListener(ActionListener userListener) {
        this.ownActions.removeOwnActionListener(userListener);
    }

    /**
     * Remove all my listeners added with addOwnActionListener.
     */
    protected void clearOwnActionListeners() {
        this.ownActions.clearOwnActionListeners();
    }

    /**
     * Forward an action that originated with me to my action listeners. This is
     * mainly offered for implementation convenience.
     *
     * @param command the action command
     */
    protected synchronized void fireOwnAction(String command) {
        this.ownActions.fireOwnAction(command);
    }

    /**
     * Show this panel and block until it concludes. Sets the visibility to
     * true, and requests focus for the given component, or clears the focus
     * owner if none is given.
     *
     * @param focusOn the component on which to request focus, or null
     * @return the resulting status that was set
     */
    protected final OptPanelStatus showPanelFocusOn(Component focusOn) {
        // The previous run's status and option are reset so they can't be returned for this run.
        this.status = OptPanelStatus.UNKNOWN;
        this.selectedOption = null;
        // The panel is made visible first, because requestFocusInWindow fails on a component that
        // isn't showing.
        this.setVisible(true);
        if (focusOn != null) {
            focusOn.requestFocusInWindow();
        } else {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().clearFocusOwner();
        }
        this.startBlocking();
        // The status is read after blocking ends. It is whatever conclude or setStatus last set,
        // or UNKNOWN if neither ran.
        return this.getStatus();
    }

    /**
     * Invoke showPanelFocusOn with the suggested initial focus. This only
     * requests focus once though.
     *
     * @return my status when I should return
     */
    public OptPanelStatus showPanelWaitPS() {
        return this.showPanelFocusOn(this.getInitialFocus());
    }

    /**
     * Invoke showPanelFocusOn with the suggested initial focus and convert the
     * return value to a local status.
     *
     * @return my local status when I should return
     */
    public Constants.LocalStatus showPanelWait() {
        return this.showPanelFocusOn(this.getInitialFocus()).asLocalStatus();
    }

    /**
     * Get the component to which focus should be set initially, or null to
     * clear the focus. By default this is the message label.
     *
     * @return the initial component
     */
    protected Component getInitialFocus() {
        return this.messageLabel;
    }

    /**
     * Conclude this panel with the given button press. The status is extracted
     * and the status change is fired as a property change event. A conclusion
     * is only started if the button bears an extractable new status, calling
     * this method with a button that is UNKNOWN will result in a WARN log entry
     * and nothing else. If the fired status change object states that no
     * closing shall be performed the panel does not close then.
     *
     * @param b the button that was pressed
     */
    protected void conclude(JButton b) {
        final OptPanelStatus st;
        if ((st = getStatusForReturn(b)).equals(OptPanelStatus.UNKNOWN)) {
            this.logger.warn("Button setup registered conclusion UNKNOWN?", b);
        } else if (this.setStatus(st).closeAfter) {
            this.logger.trace("Unblocking and closing.");
            this.setVisible(false); // blocking terminates here
        } else {
            this.logger.trace("Status change object indicates no closing; thus still blocked!");
        }
    }

    /**
     * The default constructor for a control button in any of our panels. The
     * button will have its text overridden if given and be non-opaque.
     *
     * @param b the kind of option button to make
     * @param r the return status to be set, or null for none
     * @param parent the panel to which the new click is bonded; if null no
     *        action is added, but r is still set
     * @param overrideText the text to utilize if the default text for the
     *        specified is not suitable, or null to ignore
     * @return the newly created button
     */
    protected static JButton mkControl(
            UIU.OptionButton b,
            OptPanelStatus r,
            OptionPanel parent,
            String overrideText) {
        JButton result = b.make();
        if (overrideText != null) {
            result.setText(overrideText);
        }
        // Without a status the button is not entered into sbmap, and clicking it only logs a
        // warning in conclude.
        if (r != null) {
            setStatusForReturn(result, r);
        }
        result.setOpaque(false);
        // With no parent, no listener is added, but the status is still attached so setButtons can
        // map the button.
        if (parent != null) {
            result.addActionListener((e) -> {
                parent.conclude(result);
            });
        }
        return result;
    }

    private static void setStatusForReturn(JButton b, OptPanelStatus e) {
        // The key is the enum's class, which keeps it apart from the OptionPanel.class key used
        // for the button list.
        b.putClientProperty(OptPanelStatus.class, e);
    }

    private static OptPanelStatus getStatusForReturn(JButton b) {
        Object fr_obj = b.getClientProperty(OptPanelStatus.class);
        // A missing or foreign value counts as UNKNOWN.
        return fr_obj instanceof OptPanelStatus
                ? (OptPanelStatus) fr_obj : OptPanelStatus.UNKNOWN;
    }

}
