/*
 * House colour values 1 to 8, with 0 as Unknown; each reports attribute index 2 through Valuable,
 * so riddle code can place it.
 */
package ru.dranetra.development.einsteinsriddle;

enum HouseColors implements Valuable
{
    Unknown(0),
    White(1),
    Green(2),
    Yellow(3),
    Blue(4),
    Red(5),
    Orange(6),
    Violet(7),
    Pink(8);

    private final byte val;

    HouseColors(int val)
    {
        this.val = (byte)val;
    }

    @Override
    public byte GetValue()
    {
        return val;
    }

    @Override
    public byte AttrIdx()
    {
        return 2;
    }
}
