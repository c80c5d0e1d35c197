/*
 * Reads facts about the running system: the user's home folder, and the current time formatted
 * with optional seconds and time zone.
 */
package mivelia.util;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Facts about the system the program runs on.
 */
public final class SysUtils {
    private SysUtils() {
    }

    /**
     * The date and time now as text, such as "2026-12-15 18:14" or "2026-12-15 18:14:55 CET".
     *
     * @param utc whether in UTC rather than the local time zone
     * @param seconds whether with seconds
     * @param zone whether with the time zone's name
     * @return the text
     */
    public static String nowString(boolean utc, boolean seconds, boolean zone) {
        // ZonedDateTime.now() uses the JVM's default time zone.
        ZonedDateTime now = utc ? ZonedDateTime.now(ZoneOffset.UTC) : ZonedDateTime.now();
        // The pattern is built from the flags. seconds true and zone false give "yyyy-MM-dd
        // HH:mm:ss", and both false give "yyyy-MM-dd HH:mm".
        String pattern = "yyyy-MM-dd HH:mm" + (seconds ? ":ss" : "") + (zone ? " z" : "");
        return now.format(DateTimeFormatter.ofPattern(pattern));
    }

    /**
     * The user's home folder.
     *
     * @return its path
     */
    public static Path getUserBaseDir() {
        // The program's config folder is resolved from this path.
        return Paths.get(System.getProperty("user.home"));
    }
}
