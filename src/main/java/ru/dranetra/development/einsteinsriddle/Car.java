/*
 * Car values for attribute index 6, the car row in AttributesBase. Unknown is 0, meaning
 * undecided.
 */
package ru.dranetra.development.einsteinsriddle;

enum Car implements Valuable {
    Unknown(0),
    Audi(1),
    BMW(2),
    Ferrari(3),
    Ford(4),
    Lexus(5),
    Peugeot(6),
    Tesla(7),
    Volkswagen(8);

    private final byte val;

    Car(int i)
    {
        val = (byte)i;
    }

    @Override
    public byte GetValue() { return val; }

    @Override
    public byte AttrIdx() { return 6; }
}
