// LIB parts of SortComparator (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.data.repo;

import androidx.constraintlayout.core.utils.GridCore;

/**
 * Only kind 2 is handled here; both tokens must be Strings, or the casts throw ClassCastException
 * before GridCore.a runs.
 */
final class SortComparator implements Comparator
{
	@Override
	public int compare(Object token0, Object token1)
	{
		switch (kind)
		{
			case 2:
				return GridCore.a((java.lang.String) token0, (java.lang.String) token1);
		}
	}
}
