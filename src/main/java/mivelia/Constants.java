/*
 * Holds the program's name and version strings, plus two small enums that other code passes around
 * for a user's answer and for how a wizard step ended; a debug switch reads a system property on
 * each call.
 */
package mivelia;

/**
 * The program's names, version and shared answer types.
 */
public final class Constants {

    /** The program's full name. */
    public static final String EWFULL = "Mivelia Encryption Wizard";

    /** The program's version. */
    public static final String VERSION = "1.0.0";

    /** A user's answer to a question. NEVER means the question itself was cancelled. */
    public enum UserChoice {
        UNKNOWN, YES, NO, NEVER
    }

    /** How a step of a wizard ended. */
    public enum LocalStatus {
        UNKNOWN, CANCEL, OKAY;

        /**
         * Whether the step ended with approval.
         *
         * @return true for OKAY
         */
        public boolean okay() {
            return this == OKAY;
        }
    }

    private Constants() {
    }

    /**
     * Whether debug output was asked for, with -Dmivelia.debug=true.
     *
     * @return true in debug mode
     */
    public static boolean isDebug() {
        // Boolean.getBoolean reads the system property afresh on every call, so the answer is
        // false when the property is absent or holds anything but true in any letter case.
        return Boolean.getBoolean("mivelia.debug");
    }
}
