/*
 * Lists profession attribute values as byte codes from 0 for Unknown to 10, and AttrIdx returns 9
 * for every constant as the category index.
 */
package ru.dranetra.development.einsteinsriddle;

enum Profession implements Valuable
{
    Unknown(0),
    Programmer(1),
    Teacher(2),
    Doctor(3),
    Chef(4),
    Writer(5),
    Architect(6),
    Pilot(7),
    Dentist(8),
    Firefighter(9),
    Mechanic(10);

    private final byte val;

    Profession(int _val)
    {
        val = (byte) _val;
    }

    public byte GetValue()
    {
        return val;
    }

    public byte AttrIdx()
    {
        return 9;
    }
}
