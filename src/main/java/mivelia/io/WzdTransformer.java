/*
 * A holder that cannot be instantiated, for the Inquiries callback through which encrypting code
 * asks its caller which AES key size to use.
 */
package mivelia.io;

/**
 * Holds what the encrypting transformation asks of its caller.
 */
public final class WzdTransformer {

    /** Questions the transformation asks about the coming encryption. */
    public interface Inquiries {
        /**
         * The AES key size in bits.
         *
         * @return the size
         */
        int keySize();
    }

    private WzdTransformer() {
    }
}
