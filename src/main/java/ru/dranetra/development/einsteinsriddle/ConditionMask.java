/*
 * Holds the candidate values of one attribute as bits, bit i standing for value byte i; a null or
 * zero value means every value in used_vals. Add, Intersect and RemoveCommon build new masks from
 * a clone, though the copy constructor shares the same bit set.
 */
package ru.dranetra.development.einsteinsriddle;

public class ConditionMask implements Comparable<ConditionMask> {
	private final FixedBitSet mask;
	public final FixedBitSet used_vals;
	public final byte attr_id;
	public ConditionMask(Valuable value, FixedBitSet used_vals, byte attr_id)
	{
		mask = new FixedBitSet(ValGenerator.enums[attr_id].getEnumConstants().length);
		this.attr_id = attr_id;
		this.used_vals = used_vals;
		byte val_byte = 0;
		if(value != null)
			val_byte = value.GetValue();
		// Starts with every bit from 1 up, then keeps only those in used_vals.
		if(val_byte == 0) {
			mask.set(1, mask.fixSize());
			mask.and(used_vals);
		}
		else
			mask.set(val_byte);
	}
	public ConditionMask(ConditionMask val)
	{
		mask = val.mask;
		attr_id = val.attr_id;
		used_vals = val.used_vals;
	}
	private ConditionMask(FixedBitSet mask, FixedBitSet used_vals, byte attr_id)
	{
		this.mask = mask;
		this.attr_id = attr_id;
		this.used_vals = used_vals;
	}
	public byte GetValue()
	{
		byte val = 0;
		boolean is_multiple = false;
		// Bits {3} give 3; bits {2,5} give 0 at the second hit; an empty mask gives 0.
		for (byte i = 0; i < mask.fixSize(); ++i)
		{
			if(mask.get(i))
			{
				if(val > 0)
				{
					is_multiple = true;
					break;
				}
				val = i;
			}
		}
		if(is_multiple)
			val = 0;
		return val;
	}
	public boolean Contains(Valuable value)
	{
		byte val_byte = 0;
		if(value != null)
			val_byte = value.GetValue();
		return val_byte != 0 && mask.get(val_byte);
	}
	public ConditionMask Add(Valuable value)
	{
		byte val_byte = 0;
		if(value != null)
			val_byte = value.GetValue();
		// A value already present returns this same object; a null or zero value drops the current
		// bits and returns a fresh all-used mask.
		if(val_byte > 0) {
			if(mask.get(val_byte))
				return this;
			FixedBitSet new_mask = (FixedBitSet) mask.clone();
			new_mask.set(val_byte);
			return new ConditionMask(new_mask, used_vals, attr_id);
		}
		else
			return new ConditionMask(value, used_vals, attr_id);
	}
	public ConditionMask Intersect(ConditionMask mask)
	{
		FixedBitSet new_mask = (FixedBitSet)this.mask.clone();
		new_mask.and(mask.mask);
		return new ConditionMask(new_mask, used_vals, attr_id);
	}
	public ConditionMask RemoveCommon(ConditionMask mask)
	{
		FixedBitSet new_mask = (FixedBitSet)this.mask.clone();
		new_mask.andNot(mask.mask);
		return new ConditionMask(new_mask, used_vals, attr_id);
	}
	public boolean IsSubset(ConditionMask mask)
	{
		FixedBitSet tmp = (FixedBitSet)this.mask.clone();
		tmp.and(mask.mask);
		return tmp.equals(mask.mask);
	}
	public boolean IsEmpty()
	{
		return mask.isEmpty();
	}
	public int cardinality()
	{
		return mask.cardinality();
	}
	@Override
	public int compareTo(ConditionMask other) {
		// Equal hash codes count as equal; otherwise size decides first, then the highest
		// differing bit, and the mask that has it set is greater.
		if(this == other || this.mask.hashCode() == other.mask.hashCode())
			return 0;
		if(mask.fixSize() != other.mask.fixSize()) {
			return mask.fixSize() - other.mask.fixSize();
		}
		for (int i = other.mask.fixSize() - 1; i >= 0; --i) {
			boolean l_val = mask.get(i);
			if(l_val != other.mask.get(i))
				return !l_val ? -1 : 1;
		}
		return 0;
	}
	@Override
	public String toString() {
		// Returns an empty string when every used value is set; with used {1,2,3} and mask {1,2}
		// it prints the names of 1 and 2 joined by |.
		FixedBitSet up_mask = (FixedBitSet) mask.clone();
		up_mask.flip(1, up_mask.fixSize());
		up_mask.and(used_vals);
		StringBuilder res_str = new StringBuilder();
		if(up_mask.isEmpty())
			return res_str.toString();
		boolean sep = true;
		for (byte i = 1; i < up_mask.fixSize(); ++i)
		{
			if(mask.get(i))
			{
				res_str.append(sep ? "" : "|");
				res_str.append(ValGenerator.Generate(attr_id, i));
				sep = false;
			}
		}
		return res_str.toString();
	}
}
