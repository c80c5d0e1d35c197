/*
 * Lists the aliases of keystore entries that hold a private key with an X.509 certificate, which
 * leaves out trusted-certificate and secret-key entries.
 */
package mivelia.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keystore helpers.
 */
public final class KeyStoreUtils {
    private KeyStoreUtils() {
    }

    /**
     * The aliases of the private-key entries that carry an X.509 certificate.
     *
     * @param ks a loaded keystore
     * @return the aliases, in the keystore's order
     * @throws KeyStoreException when the keystore is not loaded
     */
    public static List<String> getAliases(KeyStore ks) throws KeyStoreException {
        List<String> result = new ArrayList<>();
        // aliases throws KeyStoreException when the keystore has not been loaded.
        for (String alias : Collections.list(ks.aliases())) {
            // Both tests must pass. A private-key entry whose certificate is not X.509 is left
            // out.
            if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)
                    && ks.getCertificate(alias) instanceof X509Certificate) {
                result.add(alias);
            }
        }
        return result;
    }
}
