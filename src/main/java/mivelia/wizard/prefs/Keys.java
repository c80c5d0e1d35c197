/*
 * Defines the preference keys and the typed methods for reading and writing them, on top of the
 * abstract lookup and ephemeral-entry hooks that PrefBase declares. The PrCnf enum describes each
 * persistent key: its value type, two plain fields aucB and aucS, an optional option name, and a
 * function that turns that option's text into a value. Each persistent getter and setter finds its
 * entry by name through lookup and writes with Category.PERSIST. The SmartCard, Progress and GUI
 * sessions each register prefixed transient entries through trackEphemeral when built and remove
 * them through untrackEphemeral on close. Listener registration casts this object to
 * ConfigManager, so the concrete subclass must be one.
 */
package mivelia.wizard.prefs;

import mivelia.ui.bits.FileDisplayStyle;
import mivelia.ui.bits.OutputLocation;
import mivelia.ui.bits.PostProcInputHandling;
import mivelia.wizard.GuiMode;

import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;

/** A list of all the preference keys we'll be using.
 */
// Use the access methods provided in this class rather than calling the PrefBase methods directly.
abstract class Keys extends PrefBase {

    /**
     * One constant per persistent key, plus nop, which carries no key data and uses the
     * no-argument constructor.
     */
    public enum PrCnf {
        // Persistent keys.  Each one also needs a getter and setter further down in this file.
        hash_defaults(String.class, true, "true", null, null),
        /**
         * Most entries put a name string in aucS, while a few put the literal "true" there; the
         * code here only stores it and prints it in toString.
         */
        file_display_encfirst(Boolean.class, true, "aucFileDisplayEncrypted", null, null),
        warn_bcfips_lowkeys(Boolean.class, true, "true", null, null),
        /**
         * The cast fixes the function's type so that ValType binds to Integer and matches
         * Integer.class; applying optVal to non-numeric text throws NumberFormatException from
         * parseInt.
         */
        aes(Integer.class, true, "aucAESKeyLength", "keysize", (Function<String, Integer>) Integer::parseInt),
        restore_archive_attributes(Boolean.class, true, "aucArchiveRestoreAttr", null, null),
        compat33_siter(Boolean.class, true, "aucCompat33SIter", null, null),
        /**
         * The option text is ignored, so giving the option at all yields true.
         */
        prompt_for_metadata(Boolean.class, true, "aucPromptMetadata", "meta", v -> true),
        file_display_tooltip(Boolean.class, true, "aucFileDisplayTooltip", null, null),
        /**
         * Trims the option text, so " : " becomes ":".
         */
        hash_separator(String.class, true, "true", "hash-sep", String::trim),
        file_output_fixed(Path.class, true, "aucFileOutputFixed", null, null),
        clipboard_clear_delay(Integer.class, true, "aucClipboardAutoClear", null, null),
        metadata_display_popbuttons(Boolean.class, true, "aucMetadataPopButtons", null, null),
        /**
         * Only the exact text "off" yields false; because equals is case-sensitive, "OFF" or an
         * empty string yields true.
         */
        delete_files_securely(Boolean.class, true, "aucSecureDelete", "secure-delete", v -> !("off".equals(v))),
        file_output(OutputLocation.class, true, "aucFileOutput", null, null),
        /**
         * Only "lower" yields false; "LOWER", "upper" and even null yield true, since
         * "lower".equals(null) is false.
         */
        hash_upper(Boolean.class, true, "true", "hash-case", v -> !("lower".equals(v))),
        keychain_show_passphrases(Boolean.class, true, "aucKeychainShowPass", null, null),
        /**
         * The option's value is discarded, so giving the option always selects
         * PostProcInputHandling.DELETE.
         */
        post_proc_inputs(PostProcInputHandling.class, true, "aucPostProcInputs", "delete-inputs", v -> PostProcInputHandling.DELETE),
        guilaf(String.class, true, "true", null, null),
        file_display_style(FileDisplayStyle.class, true, "aucFileDisplayStyle", null, null),
        /**
         * nop ends the list with type Void, aucB false and every other field null.
         */
        nop();

        /**
         * Class of the stored value; the getter for the same key passes the same class to lookup.
         */
        public final Class<?> type;
        public final boolean aucB;
        public final String aucS;
        /**
         * Option name tied to this key, or null when the key has none; optVal is null exactly when
         * this is null in the listed entries.
         */
        public final String option;
        /**
         * Wildcard type so that one field can hold converters of every entry type; callers must
         * cast the result to the type in the type field.
         */
        public final Function<String, ?> optVal;

        <ValType> PrCnf(Class<ValType> typ, boolean ab, String as, String o, Function<String, ValType> d) {
            // The type parameter ties the converter's result type to typ, so an entry cannot pair
            // Integer.class with a function that returns a String.
            type = typ;
            aucB = ab;
            aucS = as;
            option = o;
            optVal = d;
        }

        PrCnf() {
            // Void.class keeps type non-null, so toString can call getSimpleName on it for nop as
            // well.
            this(Void.class, false, null, null, null);
        }

        @Override
        public String toString() {
            // For aes this yields "[aes,Integer,aucAESKeyLength/true]"; for nop it yields
            // "[nop,Void,null/false]".
            return String.format("[%s,%s,%s/%s]", name(), type.getSimpleName(), aucS, aucB);
        }
    }

    /**
     * Each getter looks its entry up by a string literal, so a misspelt name is not caught at
     * compile time.
     */
    public String get_hash_defaults() {
        // The class passed here matches the type declared for this key in PrCnf; the returned
        // value is whatever the entry's get yields.
        return lookup("hash_defaults", String.class).get();
    }

    public void set_hash_defaults(String v) {
        // Persistent setters always write with Category.PERSIST, while the session setters below
        // write with TRANSIENT.
        lookup("hash_defaults", String.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_file_display_encfirst() {
        return lookup("file_display_encfirst", Boolean.class).get();
    }

    public void set_file_display_encfirst(Boolean v) {
        lookup("file_display_encfirst", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_warn_bcfips_lowkeys() {
        return lookup("warn_bcfips_lowkeys", Boolean.class).get();
    }

    public void set_warn_bcfips_lowkeys(Boolean v) {
        lookup("warn_bcfips_lowkeys", Boolean.class).setObject(v, Category.PERSIST);
    }

    /**
     * The key size comes back boxed; when the aes option is given, PrCnf parses its text with
     * Integer.parseInt.
     */
    public Integer get_aes() {
        return lookup("aes", Integer.class).get();
    }

    public void set_aes(Integer v) {
        lookup("aes", Integer.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_restore_archive_attributes() {
        return lookup("restore_archive_attributes", Boolean.class).get();
    }

    public void set_restore_archive_attributes(Boolean v) {
        lookup("restore_archive_attributes", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_compat33_siter() {
        return lookup("compat33_siter", Boolean.class).get();
    }

    public void set_compat33_siter(Boolean v) {
        lookup("compat33_siter", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_prompt_for_metadata() {
        return lookup("prompt_for_metadata", Boolean.class).get();
    }

    public void set_prompt_for_metadata(Boolean v) {
        lookup("prompt_for_metadata", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_file_display_tooltip() {
        return lookup("file_display_tooltip", Boolean.class).get();
    }

    public void set_file_display_tooltip(Boolean v) {
        lookup("file_display_tooltip", Boolean.class).setObject(v, Category.PERSIST);
    }

    public String get_hash_separator() {
        return lookup("hash_separator", String.class).get();
    }

    public void set_hash_separator(String v) {
        lookup("hash_separator", String.class).setObject(v, Category.PERSIST);
    }

    /**
     * Path is stored as its own type, not as a string, so lookup is asked for Path.class.
     */
    public Path get_file_output_fixed() {
        return lookup("file_output_fixed", Path.class).get();
    }

    public void set_file_output_fixed(Path v) {
        lookup("file_output_fixed", Path.class).setObject(v, Category.PERSIST);
    }

    public Integer get_clipboard_clear_delay() {
        return lookup("clipboard_clear_delay", Integer.class).get();
    }

    public void set_clipboard_clear_delay(Integer v) {
        lookup("clipboard_clear_delay", Integer.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_metadata_display_popbuttons() {
        return lookup("metadata_display_popbuttons", Boolean.class).get();
    }

    public void set_metadata_display_popbuttons(Boolean v) {
        lookup("metadata_display_popbuttons", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_delete_files_securely() {
        return lookup("delete_files_securely", Boolean.class).get();
    }

    public void set_delete_files_securely(Boolean v) {
        lookup("delete_files_securely", Boolean.class).setObject(v, Category.PERSIST);
    }

    /**
     * Enum-valued keys pass their enum class to lookup in the same way as the boxed types.
     */
    public OutputLocation get_file_output() {
        return lookup("file_output", OutputLocation.class).get();
    }

    public void set_file_output(OutputLocation v) {
        lookup("file_output", OutputLocation.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_hash_upper() {
        return lookup("hash_upper", Boolean.class).get();
    }

    public void set_hash_upper(Boolean v) {
        lookup("hash_upper", Boolean.class).setObject(v, Category.PERSIST);
    }

    public Boolean get_keychain_show_passphrases() {
        return lookup("keychain_show_passphrases", Boolean.class).get();
    }

    public void set_keychain_show_passphrases(Boolean v) {
        lookup("keychain_show_passphrases", Boolean.class).setObject(v, Category.PERSIST);
    }

    /**
     * When the delete-inputs option is given, its converter always supplies DELETE for this key.
     */
    public PostProcInputHandling get_post_proc_inputs() {
        return lookup("post_proc_inputs", PostProcInputHandling.class).get();
    }

    public void set_post_proc_inputs(PostProcInputHandling v) {
        lookup("post_proc_inputs", PostProcInputHandling.class).setObject(v, Category.PERSIST);
    }

    public String get_guilaf() {
        return lookup("guilaf", String.class).get();
    }

    public void set_guilaf(String v) {
        lookup("guilaf", String.class).setObject(v, Category.PERSIST);
    }

    public FileDisplayStyle get_file_display_style() {
        return lookup("file_display_style", FileDisplayStyle.class).get();
    }

    public void set_file_display_style(FileDisplayStyle v) {
        lookup("file_display_style", FileDisplayStyle.class).setObject(v, Category.PERSIST);
    }

    // Ephemeral keys below.

    private class EphemeralBase implements AutoCloseable {
        /**
         * Key prefix such as "SmartCard+abc+" for id "abc"; each entry name is this prefix plus a
         * field name, for example "SmartCard+abc+available".
         */
        protected final String prefix;
        /**
         * Used as the identifier of the ConfChangeListener built by each Consumer-based listen
         * method.
         */
        protected final String callerID;

        /** Set true when this instance has been closed. */
        protected boolean closed = false;

        /** Constructor which sets up the shared key infrastructure.
         *  Derived classes create their own ephemeral key entries via trackEphemeral.
         *
         * @param p Prefix unique to this session.
         * @param id Caller ID associated with these entries.
         */
        protected EphemeralBase(String p, String id) {
            prefix = p;
            callerID = id;
        }

        /** Return the caller ID of this session.
         *
         * @return the ID.
         */
        public String id() {
            // Returns the id given to the constructor, which is also embedded in the prefix.
            return callerID;
        }

        /**
         * Close this Ephemeral handle.  Derived classes override this method and call
         * untrackEphemeral for their key list before calling this one.
         */
        @Override
        public void close() {
            // Subclasses test this flag first, so a second close, whether explicit or from
            // finalize, untracks nothing again.
            closed = true;
        }

        /**
         * Ensure that closing is triggered eventually.
         *
         * @throws Throwable Same exceptions as finalize().
         */
        @Override
        @SuppressWarnings("deprecation")
        protected void finalize() throws Throwable {
            try {
                // Runs the subclass close, which untracks the entries if nobody closed the session
                // explicitly.
                close();
            } finally {
                // The finally block makes sure Object.finalize still runs even if close throws.
                super.finalize();
            }
        }
    }

    /**
     * Session holding two Boolean transient entries, both starting as false.
     */
    public final class SmartCard extends EphemeralBase {
        private final GetAndSettable<Boolean> entry_available;

        private final GetAndSettable<Boolean> entry_access_check_active;

        private SmartCard(final String id) {
            // Builds the prefix from the id, so two sessions with the same id share every key
            // name.
            super("SmartCard+" + id + "+", id);
            // trackEphemeral creates the entry and returns the handle that every later get, set
            // and listen call on this session goes through.
            entry_available = trackEphemeral(prefix + "available", Boolean.class, false);
            entry_access_check_active = trackEphemeral(prefix + "access_check_active", Boolean.class, false);
        }

        public final Boolean get_available() {
            return entry_available.get();
        }

        public final void set_available(Boolean available) {
            // TRANSIENT marks this write as belonging to a session entry rather than to a
            // persistent key.
            entry_available.setObject(available, Category.TRANSIENT);
        }

        public final Object listen_available(ConfChangeListener<Boolean> cbf) {
            // Registers the listener under the full prefixed key name; the returned Object is the
            // registration handle from addListener.
            return ((ConfigManager) Keys.this).addListener(entry_available.name(), cbf);
        }

        public final Object listen_available(Consumer<Boolean> cbf) {
            // Wraps the Consumer so that it receives only the new value of the change event,
            // tagged with this session's id.
            return listen_available(new ConfChangeListener<Boolean>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_available() {
            // Gives callers the full prefixed name, for example "SmartCard+abc+available", for use
            // with name-based APIs.
            return entry_available.name();
        }

        public final Boolean get_access_check_active() {
            return entry_access_check_active.get();
        }

        public final void set_access_check_active(Boolean active) {
            entry_access_check_active.setObject(active, Category.TRANSIENT);
        }

        public final Object listen_access_check_active(ConfChangeListener<Boolean> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_access_check_active.name(), cbf);
        }

        public final Object listen_access_check_active(Consumer<Boolean> cbf) {
            return listen_access_check_active(new ConfChangeListener<Boolean>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_access_check_active() {
            return entry_access_check_active.name();
        }

        @Override
        public void close() {
            // Check if we've been here before.
            if (closed) {
                // Returning early keeps untrackEphemeral from running twice for the same names.
                return;
            }

            // These names must match the ones built in the constructor, or the entries would stay
            // tracked after close.
            untrackEphemeral(prefix + "available");
            untrackEphemeral(prefix + "access_check_active");

            // The base close runs last so that closed turns true only after both entries are
            // untracked.
            super.close();
        }
    }

    public final SmartCard ephemeralSmartCard(final String id) {
        // Every call builds a new session; calling this twice with the same id yields two objects
        // over the same key names, and closing either one untracks both entries.
        return new SmartCard(id);
    }

    /**
     * Session holding a text note, starting as "", and a completion figure, starting as 0.0.
     */
    public final class Progress extends EphemeralBase {
        private final GetAndSettable<String> entry_note;

        private final GetAndSettable<Double> entry_percent_complete;

        private Progress(final String id) {
            super("Progress+" + id + "+", id);
            entry_note = trackEphemeral(prefix + "note", String.class, "");
            // The default is a boxed Double so that it matches the Double.class type argument.
            entry_percent_complete = trackEphemeral(prefix + "percent_complete", Double.class, Double.valueOf(0.0));
        }

        public final String get_note() {
            return entry_note.get();
        }

        public final void set_note(String note) {
            entry_note.setObject(note, Category.TRANSIENT);
        }

        public final Object listen_note(ConfChangeListener<String> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_note.name(), cbf);
        }

        public final Object listen_note(Consumer<String> cbf) {
            return listen_note(new ConfChangeListener<String>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_note() {
            return entry_note.name();
        }

        public final Double get_percent_complete() {
            return entry_percent_complete.get();
        }

        public final void set_percent_complete(Double percent_complete) {
            // Stores the value as given; this method checks no range.
            entry_percent_complete.setObject(percent_complete, Category.TRANSIENT);
        }

        public final Object listen_percent_complete(ConfChangeListener<Double> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_percent_complete.name(), cbf);
        }

        public final Object listen_percent_complete(Consumer<Double> cbf) {
            // Same wrapping as the other Consumer overloads: the consumer sees only the new
            // Double.
            return listen_percent_complete(new ConfChangeListener<Double>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_percent_complete() {
            return entry_percent_complete.name();
        }

        @Override
        public void close() {
            // Check if we've been here before.
            if (closed) {
                return;
            }

            // Removes both names built in the constructor before the base close sets the flag.
            untrackEphemeral(prefix + "note");
            untrackEphemeral(prefix + "percent_complete");

            super.close();
        }
    }

    /**
     * Creates a new Progress session; the caller owns it and must close it to remove its two
     * entries.
     */
    public final Progress ephemeralProgress(final String id) {
        return new Progress(id);
    }

    /**
     * Session holding three Boolean flags, all false at first, and a CursorWait object.
     */
    public final class GUI extends EphemeralBase {
        private final GetAndSettable<Boolean> entry_operation_running;

        /** Switches the mode between compress and decompress.
         */
        private final GetAndSettable<Boolean> entry_compress;

        private final GetAndSettable<Boolean> entry_batch_event_suspend;

        private final GetAndSettable<GuiMode.CursorWait> entry_batch_cursor_wait;

        private GUI(final String id) {
            super("GUI+" + id + "+", id);
            entry_operation_running = trackEphemeral(prefix + "operation_running", Boolean.class, false);
            entry_compress = trackEphemeral(prefix + "compress", Boolean.class, false);
            entry_batch_event_suspend = trackEphemeral(prefix + "batch_event_suspend", Boolean.class, false);
            // Each GUI session gets its own new CursorWait as default, so sessions do not share
            // one default instance.
            entry_batch_cursor_wait = trackEphemeral(prefix + "batch_cursor_wait", GuiMode.CursorWait.class, new GuiMode.CursorWait());
        }

        public final Boolean get_operation_running() {
            return entry_operation_running.get();
        }

        public final void set_operation_running(Boolean running) {
            // Writes the running flag as a TRANSIENT change, which listeners added through
            // listen_operation_running receive.
            entry_operation_running.setObject(running, Category.TRANSIENT);
        }

        public final Object listen_operation_running(ConfChangeListener<Boolean> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_operation_running.name(), cbf);
        }

        public final Object listen_operation_running(Consumer<Boolean> cbf) {
            return listen_operation_running(new ConfChangeListener<Boolean>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_operation_running() {
            return entry_operation_running.name();
        }

        public final Boolean get_compress() {
            return entry_compress.get();
        }

        /** Set the mode, compress or decompress.
         *
         * @param c If true, compress is indicated. If false, decompress.
         */
        public final void set_compress(Boolean c) {
            // True selects compress and false selects decompress, as the field comment states.
            entry_compress.setObject(c, Category.TRANSIENT);
        }

        /** Listen for a change in the state of compress.
         *
         * @param cbf The ConfChangeListener to register.
         * @return An opaque object identifying the registration.
         */
        public final Object listen_compress(ConfChangeListener<Boolean> cbf) {
            // Listeners are keyed by the prefixed name, so a listener on one GUI session does not
            // see changes on a session with another id.
            return ((ConfigManager) Keys.this).addListener(entry_compress.name(), cbf);
        }

        /** Consumer version of listen_compress.
         *
         * @param cbf The Consumer<Boolean> used to build a ConfChangeListener.
         * @return An opaque object identifying the registration.
         */
        public final Object listen_compress(Consumer<Boolean> cbf) {
            return listen_compress(new ConfChangeListener<Boolean>(id(), e -> cbf.accept(e.getNewValue())));
        }

        /** Furnish the raw key entry name.
         *
         * @return The key entry name.
         */
        public final String key_compress() {
            return entry_compress.name();
        }

        /** Query batch event suspend.
         * @see set_batch_event_suspend
         */
        public final Boolean get_batch_event_suspend() {
            return entry_batch_event_suspend.get();
        }

        /** Set batch event suspend.
         *
         * @param e New state for batch event suspend
         */
        public final void set_batch_event_suspend(Boolean e) {
            // Stores only the flag; what reacts to it is up to the listeners registered through
            // listen_batch_event_suspend.
            entry_batch_event_suspend.setObject(e, Category.TRANSIENT);
        }

        public final Object listen_batch_event_suspend(ConfChangeListener<Boolean> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_batch_event_suspend.name(), cbf);
        }

        public final Object listen_batch_event_suspend(Consumer<Boolean> cbf) {
            return listen_batch_event_suspend(new ConfChangeListener<Boolean>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_batch_event_suspend() {
            return entry_batch_event_suspend.name();
        }

        /** Get the object holding information about setting a wait cursor.
         *
         * @return The current CursorWait.
         * @see set_batch_cursor_wait
         */
        public final GuiMode.CursorWait get_batch_cursor_wait() {
            return entry_batch_cursor_wait.get();
        }

        /** Set the information about setting a wait cursor.
         *
         * @param wait New CursorWait value.
         * @see get_batch_cursor_wait
         */
        public final void set_batch_cursor_wait(GuiMode.CursorWait wait) {
            // Replaces the whole CursorWait object rather than changing fields of the current one.
            entry_batch_cursor_wait.setObject(wait, Category.TRANSIENT);
        }

        public final Object listen_batch_cursor_wait(ConfChangeListener<GuiMode.CursorWait> cbf) {
            return ((ConfigManager) Keys.this).addListener(entry_batch_cursor_wait.name(), cbf);
        }

        public final Object listen_batch_cursor_wait(Consumer<GuiMode.CursorWait> cbf) {
            return listen_batch_cursor_wait(new ConfChangeListener<GuiMode.CursorWait>(id(), e -> cbf.accept(e.getNewValue())));
        }

        public final String key_batch_cursor_wait() {
            return entry_batch_cursor_wait.name();
        }

        @Override
        public void close() {
            // Check if we've been here before.
            if (closed) {
                return;
            }

            // All four names built in the constructor are untracked here; a new entry added to
            // this class needs a matching line.
            untrackEphemeral(prefix + "operation_running");
            untrackEphemeral(prefix + "compress");
            untrackEphemeral(prefix + "batch_event_suspend");
            untrackEphemeral(prefix + "batch_cursor_wait");

            super.close();
        }
    }

    public final GUI ephemeralGUI(final String id) {
        // Returns a new GUI session; close it when done so its four entries are removed.
        return new GUI(id);
    }
}
