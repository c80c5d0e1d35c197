package mivelia.ui.bits;

/**
 * What becomes of the input files after an encryption.
 */
public enum PostProcInputHandling {
    /** Ask each time. */
    ASK,
    /** Delete them. */
    DELETE,
    /** Keep them. */
    NOTHING
}
