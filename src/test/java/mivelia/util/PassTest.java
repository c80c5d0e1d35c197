/*
 * Covers Pass: comparing char arrays and blanking them, wiping a password taken from a Swing
 * field, and key stretching through a StretchBundle driven by a JobManager. Stretching is started
 * with startStretching, and its keys are collected later by index with getStretched, which also
 * reports a failed run.
 */
package mivelia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;
import javax.swing.JPasswordField;

import mivelia.crypto.Hut8;
import mivelia.util.task.JobManager;

import org.junit.jupiter.api.Test;

class PassTest {
    /**
     * One JobManager per test instance runs the stretch jobs.
     */
    private final JobManager jobs = new JobManager();

    @Test
    void equalsThenDestroyComparesAndBlanksOnlyEqualLengths() {
        char[] a = "same".toCharArray(), b = "same".toCharArray();
        assertTrue(Pass.equalsThenDestroy(a, b));
        assertArrayEquals(new char[4], a);
        assertArrayEquals(new char[4], b);
        assertFalse(Pass.equalsThenDestroy("same".toCharArray(), "sane".toCharArray()));
        char[] shorter = "sam".toCharArray();
        // Unequal lengths return false without blanking either array, and a null array also gives
        // false.
        assertFalse(Pass.equalsThenDestroy(shorter, "same".toCharArray()));
        assertArrayEquals("sam".toCharArray(), shorter, "unequal lengths are not blanked");
        assertFalse(Pass.equalsThenDestroy(null, shorter));
    }

    @Test
    void passFromAFieldIsBlankedOnClose() {
        JPasswordField field = new JPasswordField("secret");
        Pass p = Pass.mkpass(field);
        // The asserts rely on asCharArray handing out the array Pass holds, since close blanking
        // it must show in kept.
        char[] kept = p.asCharArray();
        assertEquals("secret", p.asString());
        p.close();
        assertArrayEquals(new char[6], kept);
        assertEquals(0, p.length());
    }

    @Test
    void stretchingGivesTheSameKeyForTheSameSaltAndAFreshSaltPerKey() throws Exception {
        // Here the bundle is asked for 256-bit keys and two of them, and each key gets its own
        // salt.
        Hut8.Hut4.StretchBundle sb = new Hut8.Hut4.StretchBundle(jobs, 256, true, 2);
        Pass p = Pass.mkpass("correct horse");
        p.startStretching(sb);
        SecretKey first = p.getStretched(0), second = p.getStretched(1);
        assertEquals(256, first.getEncoded().length * 8);
        assertFalse(java.util.Arrays.equals(p.getUsedSalt(0), p.getUsedSalt(1)));
        assertNotEquals(first, second);

        Pass again = Pass.mkpass("correct horse".toCharArray());
        // Stretching the same text again with key 0's saved salt must give the same key, both for
        // the current bundle and for forCompat33.
        assertEquals(first, sb.stretch(again, new byte[][] {p.getUsedSalt(0)}, 0));
        assertEquals(p.getStretchedCompat(0), sb.forCompat33().stretch(again, new byte[][] {p.getUsedSalt(0)}, 0));
        assertNotEquals(first, p.getStretchedCompat(0), "the older count gives another key");
        assertEquals(Hut8.Hut4.StretchBundle.ITERATIONS, p.getNumberOfStretchIterations());
    }

    @Test
    void aFailedStretchIsReportedByGetStretched() {
        Pass p = Pass.mkpass("x");
        // Before startStretching there is nothing to collect, so getStretched throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> p.getStretched(0));
        // A key size of 0 makes the job fail, and its IllegalArgumentException comes back as the
        // cause of an ExecutionException.
        p.startStretching(new Hut8.Hut4.StretchBundle(jobs, 0, false, 1));
        ExecutionException e = assertThrows(ExecutionException.class, () -> p.getStretched(0));
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
    }
}
