/*
 * Hobby values 1 to 8, with 0 as Unknown; each reports attribute index 7 through Valuable, so
 * riddle code can place it.
 */
package ru.dranetra.development.einsteinsriddle;

enum Hobby implements Valuable
{
    Unknown(0),
    Knitting(1),
    Drawing(2),
    Stamps(3),
    Coins(4),
    Sewing(5),
    BoardGames(6),
    Cooking(7),
    Origami(8);

    private final byte val;

    Hobby(int val)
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
        return 7;
    }
}
