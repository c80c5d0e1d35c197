package mivelia.ui.bits;

/**
 * How files are named in file lists.
 */
public enum FileDisplayStyle {
    /** By name alone. */
    NAME,
    /** By full path. */
    PATH
}
