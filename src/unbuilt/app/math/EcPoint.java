/*
 * Holds coordinates x and y, an order and a curve key. equals and hashCode use only x, y and
 * order, so two points with different curve keys still compare equal.
 */
package app.math;

import java.math.BigInteger;

public final class EcPoint
{
	public final BigInteger x;
	public final BigInteger y;
	public final BigInteger order;
	public final ByteArrayKey curve;

	/**
	 * The parameter order (y, order, x, curve) differs from the field order, so callers must pass
	 * y first.
	 */
	public EcPoint(BigInteger y, BigInteger order, BigInteger x, ByteArrayKey curve)
	{
		this.x = x;
		this.y = y;
		this.order = order;
		this.curve = curve;
	}

	public final boolean equals(Object otherObj)
	{
		if ( ! (otherObj instanceof EcPoint) ) {
			return false;
		}
		EcPoint other = (EcPoint) otherObj;
		return other.y.equals(this.y) && other.order.equals(this.order) && other.x.equals(this.x);
	}

	public final int hashCode()
	{
		int h = this.y.hashCode() ^ this.order.hashCode();
		return h ^ this.x.hashCode();
	}

}
