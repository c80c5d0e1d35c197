package mivelia.wizard.prefs;

/** Definitions for our core management class -- introduce some types
 *  needed by other classes.
 */
abstract class PrefBase {
    /** Callers of get and set step through here to obtain or supply values.
     * @param <PreferenceType> Type of the data entry.
     */
    protected static interface GetAndSettable<PreferenceType> {
        /** Get the name of this preference
         *
         * @return name
         */
        public String name();

        /** Get the current value.
         *
         * @return Current value
         */
        public PreferenceType get();

        /** Call this method to store a value.
         *
         * @param value New value to be stored.
         * @param cat Category of the change, e.g. PERSIST or TRANSIENT.
         * @return The updated entry, typically ignored.
         */
        public GetAndSettable<PreferenceType> setObject(PreferenceType value, Category cat);
    }

    /** Category of a stored value.
     * @see setObject
     */
    protected enum Category {
        /**
         * Keys stores persistent preferences with PERSIST and ephemeral session entries with
         * TRANSIENT, and no setter in Keys passes DEFAULT. Reordering these constants changes
         * their ordinal values and compareTo results.
         */
        DEFAULT, PERSIST, TRANSIENT
    }

    /** Get the requested entry which stores something of type PreferenceType.
     *
     * @param pref Name of the key entry to look up.
     * @param type The type we expect to be contained.
     * @return An encapsulated GetAndSettable object.
     */
    protected abstract <PreferenceType> GetAndSettable<PreferenceType> lookup(String pref, Class<PreferenceType> type);

    /** Set up an ephemeral key.
     *
     * @param key Name of the key entry to create.
     * @param basetype Type of the entry.
     * @param dflt Default value for the entry.
     * @return The created entry.
     */
    protected abstract <PreferenceType> GetAndSettable<PreferenceType> trackEphemeral(String key, Class<PreferenceType> basetype, PreferenceType dflt);

    /** Remove an ephemeral entry which was created with trackEphemeral.
     *
     * @param key Name of the entry to delete.
     */
    protected abstract void untrackEphemeral(String key);
}
