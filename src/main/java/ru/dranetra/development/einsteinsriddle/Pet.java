/*
 * Lists pet attribute values as byte codes, with Unknown as 0; AttrIdx gives 5 for every constant
 * as the category index.
 */
package ru.dranetra.development.einsteinsriddle;

enum Pet implements Valuable
{
    Unknown(0),
    Bird(1),
    Cat(2),
    Dog(3),
    Fish(4),
    Horse(5),
    Turtle(6),
    Spider(7),
    Bee(8);

    private final byte val;

    Pet(int _val)
    {
        val = (byte) _val;
    }

    public byte GetValue()
    {
        return val;
    }

    public byte AttrIdx()
    {
        return 5;
    }
}
