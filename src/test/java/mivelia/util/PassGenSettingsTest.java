/*
 * Exercises PassGenSettings: the defaults and the config file they are saved to, parsing of
 * hand-edited files, the brace expression form, and which setter calls fire change listeners.
 * user.home is pointed at a temporary folder before any test runs, so getSettings and
 * saveConfiguration write nothing outside it.
 */
package mivelia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PassGenSettingsTest {
    @TempDir
    static Path home;

    /**
     * BeforeAll runs before the first test, so every getSettings call in this class already sees
     * the new home.
     */
    @BeforeAll
    static void ownHome() {
        System.setProperty("user.home", home.toString());
    }

    @Test
    void defaultsAreSavedToTheConfigFolderAndReadBack() {
        PassGenSettings s = PassGenSettings.getSettings();
        assertEquals(14, s.getNumberOfChars());
        assertEquals(2, s.getMinimumLower());
        assertEquals(2, s.getMinimumUpper());
        assertEquals(1, s.getMinimumSpecial());
        assertEquals(1, s.getMinimumNumerals());
        assertTrue(s.getLeadingSpecial());
        assertEquals(Set.copyOf(PassGenSettings.getDefaultExclusionList()), Set.copyOf(s.getExcludedChars()));

        // Setters return the settings object, so calls chain. The removal of '%' from the default
        // exclusions must survive the save, while '~' stays excluded.
        s.setMinimumUpper(5).setLeadingSpecial(false).removeExcluded('%');
        Path saved = s.saveConfiguration();
        // The saved path is always .mivelia/passgen.conf under user.home.
        assertEquals(home.resolve(".mivelia/passgen.conf"), saved);
        PassGenSettings read = PassGenSettings.getSettings(saved);
        assertEquals(5, read.getMinimumUpper());
        assertFalse(read.getLeadingSpecial());
        assertFalse(read.isCharExcluded('%'));
        assertTrue(read.isCharExcluded('~'));
    }

    @Test
    void aHandEditedFileKeepsDefaultsForMissingKeys() throws Exception {
        Path f = home.resolve("edited.conf");
        // START_WITH_SPECIAL and MAY_START_WITH_SPECIAL are both given, and the second decides the
        // flag. Keys not in the file keep their defaults, except the exclusion list, which becomes
        // empty.
        Files.writeString(f, "NUM_CHARS=20\nSTART_WITH_SPECIAL=true\nMAY_START_WITH_SPECIAL=no\n", Charset.defaultCharset());
        PassGenSettings s = PassGenSettings.getSettings(f);
        assertEquals(20, s.getNumberOfChars());
        assertEquals(2, s.getMinimumLower());
        assertFalse(s.getLeadingSpecial(), "MAY_START_WITH_SPECIAL wins");
        assertTrue(s.getExcludedChars().isEmpty(), "a missing list excludes nothing");

        // A non-numeric count is not skipped; parsing fails with NumberFormatException.
        Files.writeString(f, "NUM_LOWER=two\n");
        assertThrows(NumberFormatException.class, () -> PassGenSettings.getSettings(f));
    }

    @Test
    void expressionsGiveLengthUpperLowerSpecialNumerals() {
        // The expression order is length, upper, lower, special, numerals, so 16 is the length and
        // 3 the minimum lower.
        PassGenSettings s = PassGenSettings.fromExpression("{16, 2, 3, 1, 1}");
        assertEquals(16, s.getNumberOfChars());
        assertEquals(2, s.getMinimumUpper());
        assertEquals(3, s.getMinimumLower());
        assertEquals(1, s.getMinimumSpecial());
        assertEquals(1, s.getMinimumNumerals());
        // Missing braces, fewer than five values or a space before a comma give null. Well-formed
        // but out-of-range values, such as a negative minimum or a zero length, throw instead.
        assertNull(PassGenSettings.fromExpression("16, 2, 3, 1, 1"));
        assertNull(PassGenSettings.fromExpression("{16, 2, 3}"));
        assertNull(PassGenSettings.fromExpression("{16 , 2, 3, 1, 1}"));
        assertThrows(RuntimeException.class, () -> PassGenSettings.fromExpression("{16, -2, 3, 1, 1}"));
        assertThrows(RuntimeException.class, () -> PassGenSettings.fromExpression("{0, 2, 3, 1, 1}"));
    }

    @Test
    void listenersHearOnlySignificantChanges() {
        PassGenSettings s = PassGenSettings.fromExpression("{16, 2, 3, 1, 1}");
        AtomicInteger heard = new AtomicInteger();
        s.addChangeListener(e -> heard.incrementAndGet());
        // Raising a count that is already above zero, or setting the flag to its current value,
        // fires nothing.
        s.setNumberOfChars(30).setMinimumLower(5).setLeadingSpecial(true);
        assertEquals(0, heard.get(), "adjusting a count or setting the same flag is not significant");
        s.setMinimumLower(0);
        assertEquals(1, heard.get(), "a count dropping to zero is");
        // -4 is stored as zero, which from 1 is a drop to zero and fires. Then 2 rises from zero
        // and fires again, making three.
        s.setMinimumNumerals(-4);
        s.setMinimumNumerals(2);
        assertEquals(3, heard.get(), "a negative count is zero, and rising from zero is significant");
        // Flipping the flag and adding an exclusion each fire once, reaching five.
        s.setLeadingSpecial(false);
        s.addExcluded('%');
        assertEquals(5, heard.get());
    }
}
