/*
 * Immutable pair of house index and attribute column tagging a board icon.
 */
package ru.dranetra.development.einsteinsriddle;

class ItemDescr
{
	final int house_idx;
	final int attr_idx;
	
	ItemDescr(int house_idx, int attr_idx)
	{
		this.house_idx = house_idx;
		this.attr_idx = attr_idx;
	}
}
