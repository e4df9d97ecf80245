/*
 * Holds a byte array, passed through CryptoUtils.cloneBytes, together with an int variant, for use
 * as a key. Two keys are equal when their variants match and their arrays match element by
 * element. hashCode XORs hashBytes of the array with the variant.
 */
package app.math;

import app.crypto.CryptoUtils;

import java.util.Arrays;

public final class ByteArrayKey
{
	public final byte[] bytes;
	public final int variant;

	public ByteArrayKey(byte[] data, int variant)
	{
		this.bytes = CryptoUtils.cloneBytes(data);
		this.variant = variant;
	}

	public final boolean equals(Object otherObj)
	{
		if ((otherObj instanceof ByteArrayKey)) {
			ByteArrayKey other = (ByteArrayKey) otherObj;
			return other.variant == this.variant && Arrays.equals(this.bytes, other.bytes);
		}
		return false;
	}

	public final int hashCode()
	{
		return CryptoUtils.hashBytes(this.bytes) ^ this.variant;
	}

}
