/*
 * A clue that renders itself as text through an attribute base.
 */
package ru.dranetra.development.einsteinsriddle;

interface ConditionBase {
    String Print(AttributesBaseAbstract aba);
}
