/*
 * A BitSet that remembers its requested bit count as fixSize.
 */
package ru.dranetra.development.einsteinsriddle;

import java.util.BitSet;

public class FixedBitSet extends BitSet
{
	private final int fix_size;
	public FixedBitSet(int nbits)
	{
		super(nbits);
		fix_size = nbits;
	}
	public int fixSize()
	{
		return fix_size;
	}
}
