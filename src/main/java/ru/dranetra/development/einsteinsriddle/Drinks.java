/*
 * Drink values for attribute index 3, each carrying its byte value; Unknown is 0 and the real
 * drinks are 1 to 8.
 */
package ru.dranetra.development.einsteinsriddle;

enum Drinks implements Valuable
{
	Unknown(0), Beer(1), Coffee(2), Milk(3), Tea(4), Water(5), Cola(6), Cocktail(7), Juice(8);
	private final byte val;
	Drinks(int val)
	{
		this.val = (byte)val;
	}
	@Override
	public byte GetValue() {
		return val;
	}
	@Override
	public byte AttrIdx() {
		return 3;
	}
}
