package com.jetbrains.numeric;

/**
 * This interface must be implemented by entities that can represent themselves in numeric way
 */
public interface NumericValue {

  /**
   * Returns this object in the form of {@link java.math.BigInteger}
   *
   * @return java.math.BigInteger representation of the current object
   */
  public java.math.BigInteger toBigInteger();

  /**
   * Returns the integer value of current object
   *
   * @return int representation of the current object
   */
  public int toInt();
}
