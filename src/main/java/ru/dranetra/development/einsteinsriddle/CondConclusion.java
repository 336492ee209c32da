/*
 * Prints an if/then clue as the if value's predicate, a space, the then value's verb phrase and a
 * full stop.
 */
package ru.dranetra.development.einsteinsriddle;

class CondConclusion implements ConditionBase {
    private final CondAttrValue if_cond;
    private final CondAttrValue then_cond;

    CondConclusion(CondAttrValue if_cond, CondAttrValue then_cond)
    {
        this.if_cond = if_cond;
        this.then_cond =then_cond;
    }

    @Override
    public String Print(AttributesBaseAbstract aba) {
        return if_cond.PrintPred(aba) + " " + then_cond.PrintVerb(aba) + ".";
    }
}
