/*
 * Prints a clue as the first value's predicate, the base's near joint text, the second value in
 * ablative form and a full stop.
 */
package ru.dranetra.development.einsteinsriddle;

class CondNear implements ConditionBase {
    private final CondAttrValue one_cond;
    private final CondAttrValue two_cond;

    CondNear(CondAttrValue one_cond, CondAttrValue two_cond)
    {
        this.one_cond = one_cond;
        this.two_cond =two_cond;
    }

    @Override
    public String Print(AttributesBaseAbstract aba) {
        return one_cond.PrintPred(aba) + aba.GetNearJoint() + two_cond.PrintAblative(aba) + ".";
    }
}
