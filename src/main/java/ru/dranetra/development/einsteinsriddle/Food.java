/*
 * Food values for attribute index 8, each carrying its byte value; Unknown is 0 and the real foods
 * are 1 to 12.
 */
package ru.dranetra.development.einsteinsriddle;

enum Food implements Valuable
{
	Unknown(0), Cake(1), Pizza(2), Noodles(3), Sushi(4), Burger(5), Kebab(6),
	Salad(7), Pasta(8), Soup(9), Tacos(10), Paella(11), Dumplings(12);
	private final byte val;

	Food(int val)
	{
		this.val = (byte)val;
	}

	@Override
	public byte GetValue() {
		return val;
	}

	@Override
	public byte AttrIdx() {
		return 8;
	}
}
