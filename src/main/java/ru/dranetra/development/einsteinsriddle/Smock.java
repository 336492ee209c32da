/*
 * Enum constants each carry a byte value from 0 to 8 in declaration order, and all of them report
 * attribute index 4.
 */
package ru.dranetra.development.einsteinsriddle;

enum Smock implements Valuable{
	Unknown (0),
	Blend(1),
	BlueMaster(2),
	Dunhill(3),
	PallMall(4),
	Prince(5),
	Camel(6),
	Marlboro(7),
	Winston(8);
	final private byte val;
	private Smock(int val){
		this.val = (byte)val;
	}
	public byte GetValue(){
		return val;
	}
	@Override
	public byte AttrIdx() {
		return 4;
	}
}
