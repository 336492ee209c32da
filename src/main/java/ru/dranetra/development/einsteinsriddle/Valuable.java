/*
 * Contract for attribute values, exposing two byte accessors.
 */
package ru.dranetra.development.einsteinsriddle;

interface Valuable {
	byte GetValue();
	byte AttrIdx();
}
