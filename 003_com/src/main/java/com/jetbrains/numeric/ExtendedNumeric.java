/*
 * Subtype of NumericValue that adds no members, so implementers supply only toBigInteger and
 * toInt.
 */
package com.jetbrains.numeric;

public interface ExtendedNumeric extends NumericValue {
}
