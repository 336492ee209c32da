/*
 * Declares per-attribute, per-value lookups for verb, predicate, ablative and accusative forms,
 * plus two joint strings.
 */
package ru.dranetra.development.einsteinsriddle;

interface AttributesBaseAbstract
{
    String GetAttrVerb(int attr_idx, int val_idx);

    String GetPredicate(int attr_idx, int val_idx);

    String GetAblative(int attr_idx, int val_idx);

    String GetAccusative(int attr_idx, int val_idx);

    String GetNearJoint();

    String GetNextJoint();
}
