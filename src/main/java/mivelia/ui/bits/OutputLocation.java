package mivelia.ui.bits;

/**
 * Where encrypted output goes.
 */
public enum OutputLocation {
    /** In the folder of its input. */
    BESIDE_INPUT,
    /** In the fixed folder of the file_output_fixed preference. */
    FIXED
}
