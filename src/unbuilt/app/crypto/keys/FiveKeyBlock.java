/*
 * Holds five byte arrays under a KeyKind given to KeyBase. In the constructor each array goes
 * through CryptoUtils.copyOf in parameter order. The fields are final, but the arrays they hold
 * can still be changed.
 */
package app.crypto.keys;

import crypto.KeyBase;

import utils.CryptoUtils;

/**
 * Key material made of five byte arrays, each stored as a copy.
 */
public final class FiveKeyBlock extends KeyBase {
    public final byte[] firstPart;
    public final byte[] secondPart;
    public final byte[] thirdPart;
    public final byte[] fourthPart;
    public final byte[] fifthPart;

    public FiveKeyBlock(KeyKind kind, byte[] firstPart, byte[] secondPart, byte[] thirdPart, byte[] fourthPart, byte[] fifthPart) {
        super(kind);
        this.firstPart = CryptoUtils.copyOf(firstPart);
        this.secondPart = CryptoUtils.copyOf(secondPart);
        this.thirdPart = CryptoUtils.copyOf(thirdPart);
        this.fourthPart = CryptoUtils.copyOf(fourthPart);
        this.fifthPart = CryptoUtils.copyOf(fifthPart);
    }
}
