/*
 * Loads, once per run, the public keys of every certificate found in the "escrow" folder under the
 * config folder. Files are read in sorted path order. A file that cannot be parsed is skipped with
 * a warning, and a missing folder gives no keys. getManager caches the result under a lock, so
 * every caller sees the same unmodifiable list.
 */
package mivelia.util;

import mivelia.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * The escrow keys: the public keys of the X.509 certificates in the config folder's "escrow"
 * folder, read once. Every encryption is also made for them.
 */
public final class EscrowKeyManager {
    private static final Logger LOGGER = Log.getFor(EscrowKeyManager.class);
    /**
     * Set once by getManager and then reused. An empty or partly failed read is cached too and is
     * not retried.
     */
    private static EscrowKeyManager manager;

    private final List<PublicKey> keys;

    private EscrowKeyManager(List<PublicKey> keys) {
        // Callers cannot add to or remove from the key list.
        this.keys = Collections.unmodifiableList(keys);
    }

    /**
     * The manager, reading the escrow folder on first use.
     *
     * @return the manager
     */
    public static synchronized EscrowKeyManager getManager() {
        // The method is synchronized, so two first callers on different threads cannot both read
        // the folder.
        if (manager == null) {
            manager = new EscrowKeyManager(read(FileUtils.getConfigFile("escrow")));
        }
        return manager;
    }

    private static List<PublicKey> read(Path folder) {
        List<PublicKey> keys = new ArrayList<>();
        // A missing folder, or a path that is a plain file, yields an empty list with no log
        // entry.
        if (!Files.isDirectory(folder)) {
            return keys;
        }
        try (Stream<Path> files = Files.list(folder)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Sorting by path makes the order of the keys the same from run to run.
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                try (InputStream in = Files.newInputStream(file)) {
                    // One file may hold several certificates, and each one adds a key. For
                    // example, a file with three certificates adds three keys.
                    for (Certificate cert : cf.generateCertificates(in)) {
                        keys.add(cert.getPublicKey());
                    }
                } catch (IOException | CertificateException e) {
                    LOGGER.warn("Skipping escrow file {}:  {}", file, Log.d(e));
                }
            }
        } catch (IOException | CertificateException e) {
            LOGGER.error("Could not read the escrow folder {}:  {}", folder, Log.d(e));
        }
        LOGGER.debug("{} escrow keys", keys.size());
        // Returns the mutable list, which the constructor then wraps.
        return keys;
    }

    /**
     * Whether there are escrow keys.
     *
     * @return true when there is at least one
     */
    public boolean containsKeys() {
        return !keys.isEmpty();
    }

    /**
     * The escrow keys.
     *
     * @return the public keys
     */
    public List<PublicKey> getPublicKeys() {
        return keys;
    }
}
