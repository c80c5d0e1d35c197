package mivelia.wizard.prefs;

import mivelia.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

import org.slf4j.Logger;

/** In-memory AbstractPreferences implementation.
 *
 */
class PreferencesEW extends AbstractPreferences {
    static private final Logger LOGGER = Log.getFor(Log.Cat.PREFS, "CM/PEW");

    /**
     * A zero-length array makes toArray allocate a correctly sized String[]. Because it is empty,
     * it can be shared by all nodes.
     */
    static private final String[] EMPTY_STRING_ARRAY = {};

    /** The contents are stored in a simple Map.
     */
    private Map<String, String> _content;

    /** Sub-nodes are accessible by name, simple tree style.
     */
    private Map<String, PreferencesEW> _children;

    /** Set once this node has been removed.
     */
    private boolean _isRemoved;

    protected PreferencesEW(AbstractPreferences parent, String name) {
        super(parent, name);
        LOGGER.trace("new PEW node of <{}>, named <{}>", parent, name);
        // TreeMap keeps keys and child names sorted, so keysSpi and childrenNamesSpi return them
        // in order.
        _content = new TreeMap<>();
        _children = new TreeMap<>();
        _isRemoved = false;
    }

    PreferencesEW(boolean isAllPrefsBase) {
        super(null, "");
        // Root node: no parent and an empty name.
        LOGGER.trace("new PEW root");
        _content = new TreeMap<>();
        _children = new TreeMap<>();
        _isRemoved = false;
    }

    private void markForSave() {
    }

    /**
     * AbstractPreferences rejects null keys and values and holds this node's lock before calling
     * the SPI methods, so no further locking happens here.
     */
    @Override
    protected void putSpi(String key, String value) {
        _content.put(key, value);
        markForSave();
    }

    @Override
    protected String getSpi(String key) {
        return _content.get(key);
    }

    @Override
    protected void removeSpi(String key) {
        _content.remove(key);
        markForSave();
    }

    @Override
    protected void removeNodeSpi() throws BackingStoreException {
        // AbstractPreferences removes descendants before calling this, so clearing _children only
        // drops references. The parent forgets this node, so it no longer lists it.
        _content = new TreeMap<>();
        _isRemoved = true;
        _children.clear();
        ((PreferencesEW) parent())._children.remove(name());
        markForSave();
    }

    @Override
    protected String[] keysSpi() throws BackingStoreException {
        return _content.keySet().toArray(EMPTY_STRING_ARRAY);
    }

    @Override
    protected String[] childrenNamesSpi() throws BackingStoreException {
        return _children.keySet().toArray(EMPTY_STRING_ARRAY);
    }

    @Override
    protected PreferencesEW childSpi(String name) {
        // AbstractPreferences calls childSpi only for names missing from its own cache; a removed
        // node found here is replaced, not reused.
        PreferencesEW child = _children.get(name);

        // Create a fresh child if there is none or the existing one was removed.
        if (child == null || child._isRemoved || child.isRemoved()) {
            child = new PreferencesEW(this, name);
            _children.put(name, child);
        }

        return child;
    }

    /**
     * Content lives only in memory, and nothing is written to or read from a backing store here.
     */
    @Override
    protected void syncSpi() throws BackingStoreException {
    }

    @Override
    protected void flushSpi() throws BackingStoreException {
    }
}
