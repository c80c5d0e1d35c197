/*
 * Finds, once, the JCE provider that offers PBKDF2 with HMAC-SHA256 and turns passphrases into AES
 * keys through it. getActive caches that provider in a synchronized static singleton.
 * StretchBundle fixes the key size, iteration count and number of keys, and each stretch call
 * derives one key from a passphrase and a per-key salt held in an array the caller shares across
 * calls. A bundle made by forCompat33 derives with the lower iteration count, and the same salt
 * gives the same key only when the iteration count is the same too.
 */
package mivelia.crypto;

import mivelia.util.Pass;
import mivelia.util.task.JobManager;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The active cryptographic descriptor: the JCE provider that serves key derivation.
 */
public final class Hut8 {
    private static final String KDF = "PBKDF2WithHmacSHA256";
    /**
     * Set once by getActive under the class lock, then kept for the life of the class.
     */
    private static Hut8 active;

    private final Provider provider;

    private Hut8(Provider provider) {
        this.provider = provider;
    }

    /**
     * The active descriptor, made on first use from the provider that serves PBKDF2.
     *
     * @return the descriptor
     */
    public static synchronized Hut8 getActive() {
        if (active == null) {
            try {
                // The provider is whichever one the JCE picks first, in preference order, for this
                // algorithm.
                active = new Hut8(SecretKeyFactory.getInstance(KDF).getProvider());
            } catch (NoSuchAlgorithmException e) {
                // The exception is unchecked, so getActive declares nothing; active stays null, so
                // every later call tries the lookup again.
                throw new IllegalStateException("No provider serves " + KDF, e);
            }
        }
        return active;
    }

    /**
     * Whether the provider is a FIPS one.
     *
     * @return true when the provider's name says FIPS
     */
    public boolean isFIPSLoaded() {
        // Goes by the provider's name only, so any name containing fips in any case counts; the
        // ROOT locale keeps case folding the same whatever the user's locale.
        return provider.getName().toUpperCase(Locale.ROOT).contains("FIPS");
    }

    /**
     * The descriptor's name, that of its provider.
     *
     * @return the name
     */
    public String getName() {
        return provider.getName();
    }

    /**
     * The JCE provider of this descriptor.
     *
     * @return the provider
     */
    public Provider getProvider() {
        return provider;
    }

    /** Passphrase stretching. */
    public static final class Hut4 {
        private Hut4() {
        }

        /** What stretching a passphrase into keys needs. */
        public static final class StretchBundle {
            /** Iterations of the key derivation. */
            public static final int ITERATIONS = 1 << 16;
            /** The lower iteration count of the older format. */
            public static final int COMPAT33_ITERATIONS = 1 << 11;
            private static final int SALT_BYTES = 16;
            /**
             * One generator, shared by every bundle and thread, makes all salts.
             */
            private static final SecureRandom RANDOM = new SecureRandom();

            /** Whether keys with the older iteration count are wanted too. */
            public final boolean compat33;
            /** Rounds of the key derivation. */
            public final int iterations;
            /** Runs the stretching jobs. */
            public final JobManager jobManager;
            private final int keyBits;
            private final int size;

            /**
             * Creates a bundle.
             *
             * @param jobManager runs the stretching jobs
             * @param keyBits the AES key size in bits
             * @param compat33 whether keys with the older iteration count are wanted too
             * @param size how many keys each passphrase gives
             */
            public StretchBundle(JobManager jobManager, int keyBits, boolean compat33, int size) {
                // Public construction always uses the full count; only forCompat33 reaches the
                // private constructor with another one.
                this(jobManager, keyBits, compat33, size, ITERATIONS);
            }

            private StretchBundle(JobManager jobManager, int keyBits, boolean compat33, int size, int iterations) {
                this.jobManager = jobManager;
                this.keyBits = keyBits;
                this.compat33 = compat33;
                this.size = size;
                this.iterations = iterations;
            }

            /**
             * How many keys, each with a salt of its own.
             *
             * @return the number of keys
             */
            public int getSize() {
                return size;
            }

            /**
             * The same bundle with the older, lower iteration count.
             *
             * @return the bundle
             */
            public StretchBundle forCompat33() {
                // Keeps the compat33 flag and everything else, changing only the count. The salts
                // stay with the caller, so passing the same salts array derives the older-count
                // key for the same salt.
                return new StretchBundle(jobManager, keyBits, compat33, size, COMPAT33_ITERATIONS);
            }

            /**
             * Derives the nth key of a passphrase, filling its salt with fresh random bytes
             * when it has none yet.
             *
             * @param p the passphrase
             * @param salts the salts by key, shared by all the keys of the passphrase
             * @param nth which key
             * @return an AES key of the bundle's size
             * @throws GeneralSecurityException when the provider can't derive it
             */
            public SecretKey stretch(Pass p, byte[][] salts, int nth) throws GeneralSecurityException {
                byte[] salt;
                // Locking the shared array makes two threads stretching keys of one passphrase
                // create and share one salt per slot rather than each making its own. nth must lie
                // within the array, or an ArrayIndexOutOfBoundsException is thrown.
                synchronized (salts) {
                    if (salts[nth] == null) {
                        salts[nth] = new byte[SALT_BYTES];
                        RANDOM.nextBytes(salts[nth]);
                    }
                    salt = salts[nth];
                }
                // keyBits sets the derived length, so 256 gives 32 bytes; the spec keeps its own
                // copy of the characters, cleared in the finally block below.
                PBEKeySpec spec = new PBEKeySpec(p.asCharArray(), salt, iterations, keyBits);
                try {
                    // The factory is requested from the active provider itself, so derivation
                    // never silently moves to another provider.
                    SecretKeyFactory f = SecretKeyFactory.getInstance(KDF, getActive().getProvider());
                    // The derived bytes are rewrapped as an AES key, because the factory's own key
                    // carries the PBKDF2 algorithm name.
                    return new SecretKeySpec(f.generateSecret(spec).getEncoded(), "AES");
                } finally {
                    // Runs on success and on failure alike, so the passphrase copy inside the spec
                    // is wiped whether the key is made or the provider throws.
                    spec.clearPassword();
                }
            }
        }
    }
}
