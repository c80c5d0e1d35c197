/*
 * A text helper that prepares a builder so that more text starts on a new line.
 */
package mivelia.util;

/**
 * Text helpers.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * A builder holding the text, ready for more on a line of its own.
     *
     * @param text the text so far, may be null
     * @return the text, plus a line break when it is not empty and does not end in one
     */
    public static StringBuilder safeForAppending(String text) {
        StringBuilder sb = new StringBuilder(text == null ? "" : text);
        // For example, null and "" both give an empty builder, "a" gives "a\n", and "a\n" is left
        // as it is.
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
            sb.append('\n');
        }
        return sb;
    }
}
