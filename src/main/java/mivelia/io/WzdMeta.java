/*
 * Holds the author and comment fields a user attaches to an encryption as an unchanging value.
 * newFromMap copies the caller's map in and snapshot copies it out, so neither side's later
 * changes reach the other.
 */
package mivelia.io;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * User metadata stored with an encryption.
 */
public final class WzdMeta {

    /** The metadata fields a user fills in. */
    public enum UserMeta {
        AUTHOR, COMMENTS
    }

    private final Map<UserMeta, String> values;

    private WzdMeta(Map<UserMeta, String> values) {
        this.values = values;
    }

    /**
     * Metadata holding a copy of the given values.
     *
     * @param map the values by field
     * @return the metadata
     */
    public static WzdMeta newFromMap(Map<UserMeta, String> map) {
        // EnumMap rejects null keys, so a map with a null key makes putAll throw, while null
        // values are kept.
        Map<UserMeta, String> copy = new EnumMap<>(UserMeta.class);
        copy.putAll(map);
        return new WzdMeta(copy);
    }

    /**
     * The values, as a copy.
     *
     * @return the values by field
     */
    public Map<UserMeta, String> snapshot() {
        // A fresh copy wrapped read-only, so callers can neither change it nor see later changes.
        return Collections.unmodifiableMap(new EnumMap<>(values));
    }
}
