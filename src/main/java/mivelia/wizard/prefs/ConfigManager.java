/*
 * Keeps the program's settings in two layers: an in-memory map of values for this run, consulted
 * first, and the java.util.prefs user root, whose whole subtree is exported as XML to the prefs
 * file when a value is persisted. Entry objects from lookup and trackEphemeral do all reading and
 * writing; each setObject writes one layer and then tells the listeners registered for that name.
 * The constructor points java.util.prefs at the file, so it must run before any entry is used, and
 * applyOptions writes command-line values into the in-memory layer.
 */
package mivelia.wizard.prefs;

import mivelia.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.slf4j.Logger;

/**
 * The program's preferences. Persistent entries live in the java.util.prefs nodes of
 * PreferencesFactoryEW, imported from the prefs file and exported back to it when a value is set.
 * Transient values, ephemeral entries and command-line options, live in memory only, and a
 * transient value of a persistent entry hides its saved one for this run.
 */
public class ConfigManager extends Keys {
    private static final Logger LOGGER = Log.getFor(Log.Cat.PREFS, "CM");

    private final Path prefFile;
    private final Preferences node;
    /**
     * Values for this run, keyed by entry name; a key present with a null value still hides the
     * saved one, because Entry.get tests containsKey. Guarded by locking the map itself, as is
     * listeners.
     */
    private final Map<String, Object> transients = new HashMap<>();
    private final Map<String, List<ConfChangeListener<?>>> listeners = new HashMap<>();

    /**
     * Creates the manager, reading the preferences saved in a file.
     *
     * @param prefFile the prefs file, which need not exist yet
     */
    public ConfigManager(Path prefFile) {
        this.prefFile = prefFile;
        // java.util.prefs reads this property when it first picks its factory, so it is set before
        // the userRoot call below.
        System.setProperty("java.util.prefs.PreferencesFactory", PreferencesFactoryEW.class.getName());
        PreferencesFactoryEW.clearRootRefAndPrefPath();
        PreferencesFactoryEW.setPrefPath(prefFile);
        node = Preferences.userRoot();
    }

    /**
     * Applies command-line options of the form --option[=text] for this run. Each sets the entry
     * whose PrCnf.option it names to PrCnf.optVal of the text.
     *
     * @param args the command line
     * @throws IllegalArgumentException naming the first unknown option or bad value
     */
    public void applyOptions(String[] args) {
        for (String arg : args) {
            // Example: --meta gives name meta and null text; --size=5 gives name size and text 5.
            // An argument without the leading dashes gets a null name, matches no option and is
            // rejected.
            int eq = arg.indexOf('=');
            String name = arg.startsWith("--") ? arg.substring(2, eq < 0 ? arg.length() : eq) : null;
            String text = eq < 0 ? null : arg.substring(eq + 1);
            PrCnf conf = null;
            // No break: if two constants bear the same option, the last in declaration order wins.
            for (PrCnf c : PrCnf.values()) {
                if (c.option != null && c.option.equals(name)) {
                    conf = c;
                }
            }
            if (conf == null) {
                throw new IllegalArgumentException("Unknown option: " + arg);
            }
            Object value;
            try {
                // optVal gets null when no = was given, and any runtime exception it throws
                // becomes the IllegalArgumentException below, with the cause kept; options earlier
                // in args stay applied.
                value = conf.optVal.apply(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Bad value for --" + name + ": " + text, e);
            }
            LOGGER.info("Option {} sets {} to {} for this run", arg, conf.name(), value);
            // Stored as TRANSIENT, so the value is never exported and hides the saved one only for
            // this run.
            setUnchecked(lookup(conf.name(), conf.type), value, Category.TRANSIENT);
        }
    }

    /**
     * The cast is unchecked under erasure, so the value is stored as optVal returned it; its class
     * is first checked by the type.cast in Entry.get.
     */
    @SuppressWarnings("unchecked")
    private static <T> void setUnchecked(GetAndSettable<T> entry, Object value, Category cat) {
        entry.setObject((T) value, cat);
    }

    /**
     * Registers a listener for an entry's new values.
     *
     * @param <T> the type of the entry's values
     * @param key the entry's full name
     * @param l the listener
     * @return the listener, identifying the registration
     */
    public <T> Object addListener(String key, ConfChangeListener<T> l) {
        synchronized (listeners) {
            listeners.computeIfAbsent(key, k -> new ArrayList<>()).add(l);
        }
        return l;
    }

    @Override
    protected <PreferenceType> GetAndSettable<PreferenceType> lookup(String pref, Class<PreferenceType> type) {
        // A name that no PrCnf constant bears throws IllegalArgumentException here.
        PrCnf.valueOf(pref);
        return new Entry<>(pref, type, true);
    }

    @Override
    protected <PreferenceType> GetAndSettable<PreferenceType> trackEphemeral(String key, Class<PreferenceType> basetype, PreferenceType dflt) {
        synchronized (transients) {
            // The default becomes the current value, so tracking a key again resets it; the entry
            // is not persistent, so its writes never reach the node.
            transients.put(key, dflt);
        }
        return new Entry<>(key, basetype, false);
    }

    @Override
    protected void untrackEphemeral(String key) {
        synchronized (transients) {
            transients.remove(key);
        }
        synchronized (listeners) {
            listeners.remove(key);
        }
    }

    private synchronized void save() {
        try {
            // toAbsolutePath gives a bare file name such as prefs.xml a parent folder; on the
            // relative path getParent would be null.
            Files.createDirectories(prefFile.toAbsolutePath().getParent());
            try (OutputStream out = Files.newOutputStream(prefFile)) {
                node.exportSubtree(out);
            }
        } catch (IOException | BackingStoreException e) {
            // Failures are only logged, so setObject still goes on to tell its listeners.
            LOGGER.error("Could not save the preferences to {}:  {}", prefFile, Log.d(e));
        }
    }

    private static String toText(Object value) {
        // Enums are written by name() rather than toString(), which they may override, so that
        // Enum.valueOf in fromText reads them back; null never reaches here, since setObject
        // removes the key instead.
        return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T fromText(String text, Class<T> type) {
        if (text == null) {
            return null;
        } else if (type == String.class) {
            return type.cast(text);
        } else if (type == Boolean.class) {
            return type.cast(Boolean.valueOf(text));
        } else if (type == Integer.class) {
            return type.cast(Integer.valueOf(text));
        } else if (type == Path.class) {
            return type.cast(Paths.get(text));
        } else if (type.isEnum()) {
            return type.cast(Enum.valueOf((Class) type, text));
        }
        throw new IllegalArgumentException("Preferences can't hold " + type.getSimpleName());
    }

    /** An entry, read and written through this manager. */
    private final class Entry<T> implements GetAndSettable<T> {
        private final String name;
        private final Class<T> type;
        private final boolean persistent;

        private Entry(String name, Class<T> type, boolean persistent) {
            this.name = name;
            this.type = type;
            this.persistent = persistent;
        }

        @Override
        public String name() {
            return name;
        }

        @Override
        public T get() {
            synchronized (transients) {
                // The in-memory layer wins; a non-persistent entry with no value here reads null
                // rather than touching the node.
                if (transients.containsKey(name)) {
                    return type.cast(transients.get(name));
                }
            }
            return persistent ? fromText(node.get(name, null), type) : null;
        }

        @Override
        public GetAndSettable<T> setObject(T value, Category cat) {
            if (cat == Category.TRANSIENT || !persistent) {
                synchronized (transients) {
                    transients.put(name, value);
                }
            } else {
                synchronized (transients) {
                    // Dropping any transient value lets the value written below become visible to
                    // get.
                    transients.remove(name);
                }
                if (value == null) {
                    node.remove(name);
                } else {
                    node.put(name, toText(value));
                }
                // Only PERSIST exports the file; other categories just change the node here.
                if (cat == Category.PERSIST) {
                    save();
                }
            }
            LOGGER.debug("{} set to {} ({})", name, value, cat);
            List<ConfChangeListener<?>> told;
            synchronized (listeners) {
                // The list is copied under the lock and listeners are called outside it, on the
                // setter's thread, so a listener may register listeners or set entries itself;
                // they are told even when the value did not change.
                told = new ArrayList<>(listeners.getOrDefault(name, List.of()));
            }
            for (ConfChangeListener<?> l : told) {
                LOGGER.trace("telling {} of {}", l.id, name);
                ((ConfChangeListener<T>) l).changed(value);
            }
            return this;
        }
    }
}
