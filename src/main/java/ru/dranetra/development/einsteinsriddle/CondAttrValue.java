/*
 * Wraps one attribute value and asks the attribute base for its text as a predicate, ablative,
 * accusative or verb phrase, each looked up by the value's attribute index and value byte.
 */
package ru.dranetra.development.einsteinsriddle;

class CondAttrValue {
    private final Valuable val;

    CondAttrValue(Valuable val) {
        this.val = val;
    }

    public Valuable GetValue()
    {
        return val;
    }
    public String PrintPred(AttributesBaseAbstract aba)
    {
        return aba.GetPredicate(val.AttrIdx(), val.GetValue());
    }
    public String PrintAblative(AttributesBaseAbstract aba)
    {
        return aba.GetAblative(val.AttrIdx(), val.GetValue());
    }
    public String PrintAccusative(AttributesBaseAbstract aba)
    {
        return aba.GetAccusative(val.AttrIdx(), val.GetValue());
    }
    public String PrintVerb(AttributesBaseAbstract aba)
    {
        return aba.GetAttrVerb(val.AttrIdx(), val.GetValue());
    }
}
