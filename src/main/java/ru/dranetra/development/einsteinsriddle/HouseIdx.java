package ru.dranetra.development.einsteinsriddle;

/**
 * House positions, counted from the left; 0 (Unknown) means undecided. AttrIdx 0 matches the
 * number lists at index 0 of the AttributesBase tables. The names differ from those of every
 * other value enum, since ValGenerator.FindValue matches names across all of them.
 */
enum HouseIdx implements Valuable {
    Unknown(0),
    First(1),
    Second(2),
    Third(3),
    Fourth(4),
    Fifth(5),
    Sixth(6),
    Seventh(7),
    Eighth(8);

    private final byte val;

    HouseIdx(int i)
    {
        val = (byte)i;
    }

    @Override
    public byte GetValue() { return val; }

    @Override
    public byte AttrIdx() { return 0; }
}
