/*
 * Groups three mutable BigInteger coefficients with value equality. coeffC is optional: two nulls
 * count as equal, and a null adds 0 to the hash. coeffA and coeffB are dereferenced unchecked, so
 * they must be set before equals or hashCode is called.
 */
package app.math;

import java.math.BigInteger;

public final class CurveParams
{
	public BigInteger coeffA;
	public BigInteger coeffB;
	public BigInteger coeffC;

	@Override
	public final boolean equals(Object otherObj)
	{
		if ( ! (otherObj instanceof CurveParams) ) {
 			return false;
		}
		CurveParams other = (CurveParams) otherObj;

		BigInteger otherCoeffC = other.coeffC;
		BigInteger thisCoeffC = this.coeffC;
		if (thisCoeffC != null) {
			if ( ! thisCoeffC.equals(otherCoeffC) ) {
 				return false;
			}
		} else if (otherCoeffC != null) {
			return false;
		}

		// Calls equals on the other object's B and A, so a null there in the other instance throws
		// NullPointerException rather than returning false.
		return other.coeffB.equals(this.coeffB) && other.coeffA.equals(this.coeffA);
	}

	public final int hashCode()
	{
		int h = this.coeffB.hashCode() ^ this.coeffA.hashCode();
		BigInteger thisCoeffC = this.coeffC;
		return h ^ (thisCoeffC != null ? thisCoeffC.hashCode() : 0);
	}

}
