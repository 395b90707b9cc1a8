/*
 * Empty subtype of ExtendedNumeric, so its implementers still need only toBigInteger and toInt.
 */
package com.jetbrains.numeric;

public interface NumericExtension extends ExtendedNumeric {
}
