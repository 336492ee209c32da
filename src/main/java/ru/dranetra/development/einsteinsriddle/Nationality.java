/*
 * Lists the nationality values of a puzzle attribute. Each constant stores a byte code, with
 * Unknown as 0, and AttrIdx returns 1 for every constant as this category's index.
 */
package ru.dranetra.development.einsteinsriddle;

enum Nationality implements Valuable
{
    Unknown(0),
    Dane(1),
    German(2),
    Norwegian(3),
    Swede(4),
    Englishman(5),
    Russian(6),
    American(7),
    Japanese(8),
    Spanish(9);

    private final byte val;

    Nationality(int _val)
    {
        val = (byte) _val;
    }

    public byte GetValue()
    {
        return val;
    }

    public byte AttrIdx()
    {
        return 1;
    }
}
