package app.crypto.keys;

import crypto.KeyBase;

import utils.CryptoUtils;

/**
 * Key material made of a body and a 32-byte tag.
 */
public final class TwoPartKey extends KeyBase {
    public final byte[] body;
    public final byte[] tag;

    /**
     * combined must hold at least 32 bytes. For example, 48 bytes give a body of bytes 0 to 15 and
     * a tag of bytes 16 to 47.
     */
    public TwoPartKey(KeyKind kind, byte[] combined) {
        super(kind);

        // The last 32 bytes are the tag, the rest is the body
        int bodyLength = combined.length - 32;
        int tagLength = 32;

        this.body = CryptoUtils.slice(0, bodyLength, combined);
        this.tag = CryptoUtils.slice(bodyLength, bodyLength + tagLength, combined);

    }

    /**
     * The body and tag are given separately here, so their lengths are not checked against 32.
     */
    public TwoPartKey(KeyKind kind, byte[] keyBody, byte[] keyTag) {
        super(kind);

        this.body = CryptoUtils.copyOf(keyBody);
        this.tag = CryptoUtils.copyOf(keyTag);
    }
}
