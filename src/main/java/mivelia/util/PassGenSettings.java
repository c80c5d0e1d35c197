/*
 * Holds the length, the minimum counts per character class, the leading-special flag and the
 * excluded-character set used to generate passwords, built from a braced expression, a properties
 * file or built-in defaults. getSettings() lazily loads one shared instance from passgen.conf,
 * setDefaults swaps it, and saveConfiguration writes the fields back under the same property keys
 * that getConfigured reads. Setters return this for chaining, and all of them except
 * setNumberOfChars call fireChangeSettings, which notifies ChangeListeners only while
 * significantChange is set and then clears it.
 */
package mivelia.util;

import mivelia.Constants;
import mivelia.Log;
import mivelia.io.WzdException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Scanner;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;

/**
 * Setting for automatic password generation.
 */
public class PassGenSettings {

    private static final Logger LOGGER = Log.getFor(Log.Cat.PASSGEN, PassGenSettings.class);
    private static final String CONFFILENAME = "passgen.conf";

    /**
     * Parses "{length, upper, lower, special, numerals}", e.g. "{16, 2, 3, 1, 1}" gives length 16,
     * 2 upper, 3 lower, 1 special and 1 numeral; the expression lists upper before lower while the
     * constructor takes lower first. Returns null when the braces are missing or a field is absent
     * or not an integer, and throws RuntimeException when the constructor rejects the values, such
     * as a length of 0.
     */
    public static PassGenSettings fromExpression(String expr) {
        if (expr.charAt(0) != '{' || expr.charAt(expr.length()-1) != '}') {
            return null;
        }
        final String expr_params = expr.substring(1, expr.length()-1);
        // The default list is copied into a HashSet so addExcluded and removeExcluded can change
        // it later; the list from Arrays.asList is fixed-size.
        final Collection<Character> exclusions = new HashSet<>(getDefaultExclusionList());

        final int lenChars;
        final int mLower;
        final int mUpper;
        final int mSpecial;
        final int mDigit;
        // Expressions cannot set this flag, so settings built here always allow a leading special
        // character.
        final boolean mayStartWithSpecial = true;
        // Expected form:  {length, upper, lower, special, numerals}
        try (Scanner s = new Scanner(expr_params)) {
            // Fields are split on a comma plus any whitespace after it, so a space before a comma
            // makes nextInt fail.
            s.useDelimiter(",\\s*");
            lenChars = s.nextInt();
            mUpper = s.nextInt();
            mLower = s.nextInt();
            mSpecial = s.nextInt();
            mDigit = s.nextInt();
        } catch(IllegalStateException | NoSuchElementException ex) {
            return null;
        }
        try {
            // The source is null, so a later saveConfiguration writes to the default config file.
            return new PassGenSettings(null, lenChars, mLower, mUpper, mSpecial, mDigit, exclusions, mayStartWithSpecial);
        } catch(WzdException ex) {
            LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(ex));
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads the given file on every call and leaves the shared instance used by getSettings()
     * alone.
     */
    public static PassGenSettings getSettings(Path configFile) {
        return getConfigured(configFile);
    }

    public static PassGenSettings getSettings() {
        // Loaded on first use only, and later calls return the same object; after
        // setDefaults(null) the next call reloads from the file.
        if (singleton == null) {
            singleton = getConfigured(FileUtils.getConfigFile(CONFFILENAME));
        }
        return singleton;
    }

    /** Replaces the shared settings returned by getSettings(),
     and returns the previous ones. */
    public static PassGenSettings setDefaults(PassGenSettings from) {
        PassGenSettings old = singleton;
        singleton = from;
        return old;
    }

    private static PassGenSettings singleton = null;
    private int lenChars;
    private int mLower;
    private int mUpper;
    private int mSpecial;
    private int mDigit;
    private boolean mayStartWithSpecial;
    /**
     * Set when a change should be announced to listeners; fireChangeSettings clears it after
     * notifying.
     */
    private boolean significantChange;
    /**
     * The collection passed in is stored and handed out as is, so callers share it with these
     * settings.
     */
    private Collection<Character> excluded;
    /**
     * The file these settings came from or were last saved to; it stays null for expression-built
     * settings until the first save.
     */
    private Path source;

    /**
     * Rejects a length below 1, any negative minimum and a null exclusion set with WzdException;
     * both factory methods turn that into a RuntimeException.
     */
    private PassGenSettings(Path source
                , int lenChars, int mLower, int mUpper, int mSpecial, int mDigit
                , Collection<Character> enlisted, boolean mayStartWithSpecial)
    throws WzdException {
        if (lenChars < 1) {
            throw new WzdException("Cannot generate a passphrase with fewer than one character.");
        } else if (mLower < 0 || mUpper < 0 || mSpecial < 0 || mDigit < 0) {
            throw new WzdException("Passphrase generator given negative parameter.");
        } else if (enlisted == null) {
            throw new WzdException("Passphrase generator given a null exclusion list.");
        }
        this.source = source;
        this.lenChars = enforce(lenChars, 14, "total length");
        this.mLower = enforce(mLower, 2, "lowercase letters");
        this.mUpper = enforce(mUpper, 2, "uppercase letters");
        this.mSpecial = enforce(mSpecial, 1, "special characters");
        this.mDigit = enforce(mDigit, 1, "numerals");
        this.mayStartWithSpecial = mayStartWithSpecial;
        this.excluded = enlisted;
        this.significantChange = false;
    }

    private int enforce(int value, int minimum, String caption) {
        // The minimum is not applied; the value is kept as given.
        return value;
    }

    /** Inputs are old val, proposed new val, minimum value, human caption of property name. */
    private int sigCheck(int old, int val, int min, String caption) {
        // Negative requests are stored as 0.
        if (val < 0) {
            val = 0;
        }
        // Only a count crossing zero is significant: 2 to 0 or 0 to 1 sets the flag, while 2 to 3
        // does not, so adjusting an already required class does not by itself trigger a
        // notification.
        boolean sig = (old > 0 && val == 0) || (old == 0 && val > 0);
        if (Constants.isDebug() && Log.Cat.PASSGEN.isActive()) {
            if (sig) {
                System.err.format("*** Significant passgen change!  %d -> %d\n", old, val);
            } else {
                // Casual desire to adjust the number is not considered significant.
                System.err.format("*** Boring passgen change!  %d -> %d\n", old, val);
            }
        }
        // OR-ed in so that a later minor change does not erase a significant change that is still
        // pending.
        significantChange |= sig;
        return val;
    }

    public Path getSource() {
        return this.source;
    }

    public int getNumberOfChars() {
        return lenChars;
    }

    public int getMinimumLower() {
        return mLower;
    }

    public int getMinimumUpper() {
        return mUpper;
    }

    public int getMinimumSpecial() {
        return mSpecial;
    }

    public int getMinimumNumerals() {
        return mDigit;
    }

    public boolean getLeadingSpecial() {
        return mayStartWithSpecial;
    }

    public boolean isCharExcluded(Character c) {
        return excluded.contains(c);
    }

    /**
     * Returns the stored collection itself, so changing it directly bypasses significantChange and
     * listener notification.
     */
    public Collection<Character> getExcludedChars() {
        return excluded;
    }

    public void setExcludedChars(Collection<Character> excluded) {
        if (excluded == null) {
            LOGGER.warn("setExcludedChars given a null list pointer!");
            return;
        }
        // Replacing the set counts as significant even if its contents are unchanged.
        this.excluded = excluded;
        this.significantChange = true;
        fireChangeSettings();
    }

    /**
     * Unlike the other setters, this neither marks a change nor fires listeners.
     */
    public PassGenSettings setNumberOfChars(int len) {
        this.lenChars = enforce(len, 14, "total length");
        return this;
    }

    public PassGenSettings setMinimumLower(int len) {
        // sigCheck clamps the value and decides whether listeners hear of the change.
        this.mLower = sigCheck(mLower, len, 2, "lowercase letters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumUpper(int len) {
        this.mUpper = sigCheck(mUpper, len, 2, "uppercase letters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumSpecial(int len) {
        this.mSpecial = sigCheck(mSpecial, len, 1, "special characters");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setMinimumNumerals(int len) {
        this.mDigit = sigCheck(mDigit, len, 1, "numerals");
        fireChangeSettings();
        return this;
    }

    public PassGenSettings setLeadingSpecial(boolean maySoc) {
        // Significant only when the flag actually flips.
        this.significantChange |= (this.mayStartWithSpecial != maySoc);
        this.mayStartWithSpecial = maySoc;
        fireChangeSettings();
        return this;
    }

    public PassGenSettings addExcluded(Character chr) {
        // Every add counts as significant, even when chr was already excluded.
        this.excluded.add(chr);
        this.significantChange = true;
        fireChangeSettings();
        return this;
    }

    public PassGenSettings removeExcluded(Character chr) {
        this.excluded.remove(chr);
        this.significantChange = true;
        fireChangeSettings();
        return this;
    }

    /**
     * Builds a new fixed-size list of punctuation plus the space character on each call.
     */
    public static List<Character> getDefaultExclusionList() {
        return Arrays.asList(
            '%',
            '~',
            '!',
            '@',
            '#',
            '$',
            '^',
            '&',
            '*',
            '(',
            ')',
            ';',
            '\'',
            '"',
            ',',
            '<',
            '>',
            '?',
            '/',
            '\\',
            '{',
            '}',
            '|',
            ' '
        );
    }

    /**
     * Starts from built-in defaults (14 chars, 2 lower, 2 upper, 1 special, 1 numeral, leading
     * special allowed) and overrides each with its property when the file exists. A missing file
     * gets the default exclusion list, but an existing file without EXCLUSION_LIST excludes
     * nothing. A non-numeric count makes parseInt throw NumberFormatException out of this method,
     * and read failures and constructor rejections become RuntimeException.
     */
    private static PassGenSettings getConfigured(Path configFI) {
        if (configFI == null) {
            throw new IllegalArgumentException("Null passgensettings path!");
        }
        final int lenChars;
        final int mLower;
        final int mUpper;
        final int mSpecial;
        final int mDigit;
        final boolean mayStartWithSpecial;
        final Collection<Character> exclusions;
        {
            int cCnt = 14;
            int cLwr = 2;
            int cUpr = 2;
            int cSpc = 1;
            int cDig = 1;
            Collection<Character> excl = new HashSet<>();
            boolean start = true;

            if (Files.exists(configFI)) {
                LOGGER.info("Loading saved password generator settings from {}", configFI);
                Properties cp = null;
                // The outer catch covers opening and closing the reader, and the inner one covers
                // a failing load.
                try (BufferedReader cr = Files.newBufferedReader(configFI, Charset.defaultCharset())) {
                    cp = new Properties();
                    try {
                        cp.load(cr);
                    } catch(IOException ex) {
                        LOGGER.error("Mangled password generator config file:  {}", Log.d(ex));
                        throw new RuntimeException(ex);
                    }
                } catch(IOException ex) {
                    LOGGER.error("Could not open {} for reading saved password generator config:  {}", configFI, Log.d(ex));
                    throw new RuntimeException(ex);
                }
                String raw;
                raw = cp.getProperty("NUM_CHARS");
                if (raw != null) {
                    cCnt = Integer.parseInt(raw, 10);
                }

                raw = cp.getProperty("NUM_UPPER");
                if (raw != null) {
                    cUpr = Integer.parseInt(raw, 10);
                }
                raw = cp.getProperty("NUM_LOWER");
                if (raw != null) {
                    cLwr = Integer.parseInt(raw, 10);
                }

                raw = cp.getProperty("NUM_SPECIAL");
                if (raw != null) {
                    cSpc = Integer.parseInt(raw, 10);
                }

                raw = cp.getProperty("NUM_NUMERALS");
                if (raw != null) {
                    cDig = Integer.parseInt(raw, 10);
                }
                raw = cp.getProperty("START_WITH_SPECIAL");
                if (raw != null) {
                    start = Boolean.parseBoolean(raw);
                }
                // Read after START_WITH_SPECIAL, so this key wins when both are present; saving
                // writes only this key.
                raw = cp.getProperty("MAY_START_WITH_SPECIAL");
                if (raw != null) {
                    start = Boolean.parseBoolean(raw);
                }
                raw = cp.getProperty("EXCLUSION_LIST");
                if (raw != null) {
                    // Each character of the value becomes one exclusion, e.g. "%~!" excludes those
                    // three characters, and the set collapses duplicates.
                    char[] chars = raw.toCharArray();
                    for (char chr : chars) {
                        excl.add(chr);
                    }
                }
            } else {
                // No saved config:  use the default exclusion list.
                excl.addAll(getDefaultExclusionList());
            }
            lenChars = cCnt;
            mLower = cLwr;
            mUpper = cUpr;
            mSpecial = cSpc;
            mDigit = cDig;
            exclusions = excl;
            mayStartWithSpecial = start;
        }
        try {
            // The file path is kept as the source so that saveConfiguration writes back to the
            // same file.
            return new PassGenSettings(configFI, lenChars, mLower, mUpper, mSpecial, mDigit, exclusions, mayStartWithSpecial);
        } catch(WzdException ex) {
            LOGGER.error("Failed to initialize the password generator settings!  Error was:  {}", Log.d(ex));
            throw new RuntimeException(ex);
        }
    }

    public Path saveConfiguration() {
        final FileUtils.NamedOpenFile nof;
        // A first save of settings without a source goes to the default config file, and its path
        // is remembered for later saves.
        if (this.source == null) {
            nof = FileUtils.writingConfigFile(CONFFILENAME);
            this.source = nof.pathname;
        } else {
            nof = new FileUtils.NamedOpenFile(this.source, Charset.defaultCharset());
        }
        return saveConfiguration(nof);
    }

    private Path saveConfiguration(FileUtils.NamedOpenFile file) {
        if (file == null) {
            throw new RuntimeException("Password generator config was asked to save to a null file!");
        }
        // Joins the excluded characters into one string, the form that getConfigured splits back
        // into characters; HashSet iteration order decides their order.
        StringBuilder blist = new StringBuilder(excluded.size());
        for (Character chr : excluded) {
            blist.append(chr);
        }
        String list = blist.toString();
        Properties about = new Properties();
        about.setProperty("NUM_CHARS", Integer.toString(this.lenChars, 10));
        about.setProperty("NUM_UPPER", Integer.toString(this.mUpper, 10));
        about.setProperty("NUM_LOWER", Integer.toString(this.mLower, 10));
        about.setProperty("NUM_SPECIAL", Integer.toString(this.mSpecial, 10));
        about.setProperty("NUM_NUMERALS", Integer.toString(this.mDigit, 10));
        // Only this key is written, though getConfigured also accepts START_WITH_SPECIAL.
        about.setProperty("MAY_START_WITH_SPECIAL", Boolean.toString(this.mayStartWithSpecial));
        about.setProperty("EXCLUSION_LIST", list);

        // try-with-resources closes the writer after the trailing comment lines are written.
        try (PrintWriter cw = file.writer) {
            about.store(cw, Constants.EWFULL + " " + Constants.VERSION);
            // These lines follow what store already wrote, and Properties.load skips them as
            // comments.
            cw.println("# This file may be edited while EW is not running.");
            cw.println("# Lines may be deleted to revert to the defaults for this edition.");
            cw.println("# See the User's Guide and --help-explain for more");
            cw.println("# about custom generator settings.");
        } catch(IOException ex) {
            LOGGER.error("Mangled password generator config file:  {}", Log.d(ex));
            throw new RuntimeException(ex);
        }
        return file.pathname;
    }

    /**
     * The event type passed to listeners, with these settings as its source.
     */
    private static class Change extends ChangeEvent {
        private static final long serialVersionUID = 145286598047789854L;
        public Change(PassGenSettings source) {
            super(source);
        }
    }

    /**
     * Holds ChangeListener registrations as class/listener pairs.
     */
    EventListenerList listenerList = new EventListenerList();
    /**
     * Created on the first notification and reused for every later one, since its only state is
     * the source.
     */
    Change changeEvent = null;

    /*********** Change Support **************/
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }
    protected void fireChangeSettings() {
        if (!significantChange) {
            // Nothing significant changed; no notification.
            return;
        }
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event.
        for (int i = listeners.length-2; i>=0; i-=2) {
            // Entries alternate class then listener, so the loop steps by two from the last pair
            // and calls only entries registered under ChangeListener.
            if (listeners[i]==ChangeListener.class) {
                if (changeEvent == null) {
                    changeEvent = new Change(this);
                }
                ((ChangeListener)listeners[i+1]).stateChanged(changeEvent);
            }
        }
        // Cleared even when no listener is registered, so only a new significant change leads to
        // another notification.
        significantChange = false;
    }
}
