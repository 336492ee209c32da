/*
 * Root of the condition tree: Merge narrows one condition by another, and equals requires matching
 * classes.
 */
package ru.dranetra.development.einsteinsriddle;

abstract class CConditionBase implements Comparable<CConditionBase>
{
    public abstract CConditionBase Merge(CConditionBase cnd, boolean dry_run);

    @Override
    public boolean equals(Object obj) { return (obj == this) || (this.getClass().isInstance(obj)); }
}
