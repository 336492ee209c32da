/*
 * Prints the next value's predicate, the base's next joint text and the previous value in
 * accusative form, so the second constructor argument is printed first.
 */
package ru.dranetra.development.einsteinsriddle;

class CondNextTo implements ConditionBase {
    private final CondAttrValue prev_cond;
    private final CondAttrValue next_cond;

    CondNextTo(CondAttrValue prev_cond, CondAttrValue next_cond)
    {
        this.prev_cond = prev_cond;
        this.next_cond =next_cond;
    }

    @Override
    public String Print(AttributesBaseAbstract aba) {
        return next_cond.PrintPred(aba) + aba.GetNextJoint() + prev_cond.PrintAccusative(aba) + ".";
    }
}
