/*
 * Holds a passphrase behind an abstract API with two backings: CA keeps a private char array that
 * close blanks, and SS wraps a String. The mkpass factories reject null input, and the String and
 * char[] forms also reject empty input. Each instance can also start one set of background
 * key-stretching jobs per bundle slot, plus optional compat33 jobs. getStretched,
 * getStretchedCompat and getUsedSalt then read these by slot index, blocking until the job
 * finishes.
 */
package mivelia.util;

import mivelia.Log;
import mivelia.crypto.Hut8;
import mivelia.util.task.Job;
import mivelia.util.task.JobManager;

import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.crypto.SecretKey;
import javax.swing.JPasswordField;
import javax.swing.text.Segment;

import org.slf4j.Logger;

/**
 * The underlying storage of a password for memory clearing.
 *
 */
public abstract class Pass implements AutoCloseable {
  private static final Logger LOGGER = Log.getFor(Pass.class);

  private static final String ERR_NULL = "null passwords not allowed";
  private static final String ERR_EMPTY = "empty passwords not allowed";

  public static final Pass[] EMPTYARRAY = new Pass[0];

  public static Pass mkpass(String cs) {
    if (Objects.requireNonNull(cs, ERR_NULL).length() ==  0) {
      throw new IllegalArgumentException(ERR_EMPTY);
    }
    return new SS(cs);
  }

  /**
   * Kept as a private copy that close blanks. The caller's array is not cleared and stays the
   * caller's to blank.
   */
  public static Pass mkpass(char[] cs) {
    if (Objects.requireNonNull(cs, ERR_NULL).length ==  0) {
      throw new IllegalArgumentException(ERR_EMPTY);
    }
    return new CA(cs);
  }

  public static Pass mkpass(JPasswordField jpf) {
    Objects.requireNonNull(jpf, ERR_NULL);

    // The field hands out a fresh array; it is copied into CA and then blanked, so only the copy
    // survives. No empty check is made on this path.
    char[] cs = jpf.getPassword();
    CA ca = new CA(cs);
    zap(cs);
    return ca;
  }

  /**
   * Fill the given array with null values.
   * 
   * @param array the array to blank; this is allowed to be {@code null}
   */
  public static void zap(char[] array) {
    if (array != null) {
      Arrays.fill(array, (char)0);
    }
  }

  /**
   * The arrays are compared only after the null and length checks pass; on those early returns
   * neither array is blanked.
   */
  public static boolean equalsThenDestroy(char[] c1, char[] c2) {
    if (c1 == null || c2 == null) {
      return false;
    }
    if (c1.length != c2.length) {
      return false;
    }
    int diffCode = 0;

    for (int ii = 0; ii < c1.length; ii++) {
      // OR-ing each XOR runs the loop over every character rather than stopping at the first
      // mismatch; any differing position makes diffCode non-zero.
      diffCode |= (c1[ii] ^ c2[ii]);
    }

    zap(c1);
    zap(c2);
    return diffCode == 0;
  }

  @Override
  public abstract void close();

  public abstract int length();

  public abstract char[] asCharArray();

  public abstract String asString();

  public abstract byte[] asByteArray();

  public abstract CharacterIterator citerator();

  private Job<SecretKey>[] stretching = null;
  private Job<SecretKey>[] stretching_compat33 = null;
  private byte[][] saltForSanity = null;
  /**
   * 2048 until startStretching replaces it with the bundle's iteration count.
   */
  private int numberOfStretchIterations = 1 << 11;

  public int getNumberOfStretchIterations() {
    return numberOfStretchIterations;
  }

  public boolean hasStartedStretching() {
    return stretching != null;
  }

  private SecretKey getStretchedAux(int nth, boolean notCompat) throws InterruptedException, ExecutionException {
    if (stretching == null) {
      // Checks only the main job array, so getStretchedCompat also needs startStretching to have
      // run, with compat33 set in its bundle.
      throw new IllegalStateException("This passphrase never started stretching!");
    }
    try {
      return (notCompat ? stretching : stretching_compat33)[nth].get();
    } catch (InterruptedException e) {
      // Restores the thread's interrupt flag before rethrowing, so callers further up can still
      // see it.
      Thread.currentThread().interrupt();
      throw e;  // rethrow
    } catch (ExecutionException e) {
      Throwable cause = e.getCause();
      // An interruption inside the job is unwrapped and thrown as InterruptedException rather than
      // ExecutionException.
      if (cause instanceof InterruptedException) {
        LOGGER.error("This passphrase was interrupted before finishing stretching!",
            cause);
        throw (InterruptedException) cause;
      }
      LOGGER.error("This passphrase failed to finish stretching!", cause);
      throw e;
    }
  }

  public SecretKey getStretched(int nth) throws InterruptedException, ExecutionException {
    return getStretchedAux(nth, true);
  }

  public SecretKey getStretchedCompat(int nth) throws InterruptedException, ExecutionException {
    return getStretchedAux(nth, false);
  }

  public byte[] getUsedSalt(int nth) {
    // Meaningful only after the slot's stretch job has stored its salt in the shared array.
    return saltForSanity[nth];
  }

  public void startStretching(Hut8.Hut4.StretchBundle sb) {
    // A log tag made from the low 16 bits of hashCode; a hash of 0x12345 gives "p9029".
    String PASSCODE = "p" + (hashCode() & (1<<16)-1);

    // Only the first call starts jobs; a later call, even with a different bundle, is ignored.
    if (stretching != null) {
      LOGGER.warn("Passphrase code {} already triggered, ignoring new request.", PASSCODE);
      return;
    }

    Hut8.Hut4.StretchBundle sbc = null;
    if (sb.compat33) {
      stretching_compat33 = new Job[sb.getSize()];
      sbc = sb.forCompat33();
    }
    numberOfStretchIterations = sb.iterations;
    stretching = new Job[sb.getSize()];
    // One salt slot per job; both the main and compat33 jobs for slot ii receive this same array
    // and index.
    saltForSanity = new byte[stretching.length][];
    JobManager jm = sb.jobManager;

    for (int ii = 0; ii < stretching.length; ii++) {
      String SNUM = PASSCODE + "_s" + (ii+1);
      final int fnth = ii;
      LOGGER.trace("Passphrase {} stretching /{}", SNUM, stretching.length);
      // Each slot is queued separately on the bundle's job manager at priority 1, so the slots can
      // run in parallel.
      stretching[ii] = jm.work("stretch_" + SNUM, (task) -> {
        task.priority(1);
        LOGGER.trace("Starting {} stretching ({})...", SNUM, numberOfStretchIterations);
        SecretKey k = sb.stretch(Pass.this, saltForSanity, fnth);
        LOGGER.trace("Done with {} loop", SNUM);
        return k;
      }, null);

      if (sb.compat33) {
        // Copied into a local so the lambda captures an effectively final reference.
        Hut8.Hut4.StretchBundle realSb = sbc;
        stretching_compat33[ii] = jm.work("stretchC_" + SNUM, (task) -> {
          task.priority(1);
          LOGGER.trace("Starting {} stretching ({})...", SNUM, realSb.iterations);
          SecretKey k = realSb.stretch(Pass.this, saltForSanity, fnth);
          LOGGER.trace("Done with {} loop", SNUM);
          return k;
        }, null);
      }
    }
  }

  private static final class CA extends Pass {
    private char[] data;

    private CA(String s) {
      super();
      data = s.toCharArray();
    }

    private CA(final char[] cs) {
      super();
      data = Arrays.copyOf(cs, cs.length);
    }

    /**
     * After close this returns an empty array and logs a stack trace, so accessors report length 0
     * and "" instead of failing.
     */
    private char[] characters() {
      if (data == null) {
        LOGGER.warn("Request for a cleared passphrase!  Claiming empty.");
        LOGGER.warn("Dumping stack", new Exception("for stack trace").fillInStackTrace());
        return new char[0];
      }
      return data;
    }

    @Override
    public void close() {
      // blank the characters before dropping the reference
      zap(data);
      data = null;
    }

    @Override
    public int length() {
      return characters().length;
    }

    @Override
    public char[] asCharArray() {
      // Returns the internal array, not a copy, so changes the caller makes show up here and close
      // blanks the caller's view as well.
      return characters();
    }

    @Override
    public String asString() {
      return new String(characters());
    }

    @Override
    public byte[] asByteArray() {
      char[] cd = characters();
      byte[] db = new byte[cd.length];
      for (int ii = 0; ii < cd.length; ii++) {
        // Only the low 8 bits of each char are kept: 'é' (0xE9) becomes one byte 0xE9, and 0x263A
        // becomes 0x3A.
        db[ii] = (byte)(cd[ii] & 0xff);
      }
      return db;
    }

    @Override
    public CharacterIterator citerator() {
      char[] cd = characters();
      // The Segment reads the internal array directly, so a later close blanks what the iterator
      // sees.
      return new Segment(cd, 0, cd.length);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void finalize() throws Throwable {
      try {
        // Ensures the characters are blanked even if close was never called before collection.
        close();
      } finally {
        super.finalize();
      }
    }
  }

  private static final class SS extends Pass {
    private String data;

    private SS(String s) {
      super();
      data = s;
    }

    private SS(char[] cs) {
      super();
      data = new String(cs);
    }

    @Override
    public void close() {
      // After this, every accessor dereferences null and throws NullPointerException, unlike CA,
      // which reports an empty passphrase.
      data = null;
    }

    @Override
    public int length() {
      return data.length();
    }

    @Override
    public char[] asCharArray() {
      return data.toCharArray();
    }

    @Override
    public String asString() {
      return data;
    }

    @Override
    public byte[] asByteArray() {
      // Encoded as UTF-8, so non-ASCII text differs from CA's output: 'é' gives two bytes, 0xC3
      // 0xA9.
      return data.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public CharacterIterator citerator() {
      return new StringCharacterIterator(data);
    }
  }
}
