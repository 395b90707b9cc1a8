package com.jetbrains.verify;

/**
 * A licence, certificate or signature that does not verify. The flow values are the shared control-flow flags the
 * verifying classes read and write; they start at 0.
 */
public class VerifyException extends Exception {
  /**
   * Static: one value for the whole class, not one per exception.
   */
  private static int flowCounter;

  public VerifyException() {
    super();
  }

  public VerifyException(String message) {
    super(message);
  }

  public static int getFlowCounter() {
    return flowCounter;
  }

  public static void setFlowCounter(int counter) {
    flowCounter = counter;
  }

  /**
   * This and every flag getter below return the same flowCounter value.
   */
  public static int flowFlag() {
    return flowCounter;
  }

  public static int innerFlowFlag() {
    return flowCounter;
  }

  public static int controlFlag() {
    return flowCounter;
  }

  public static int secondaryFlag() {
    return flowCounter;
  }

  public static int state() {
    return flowCounter;
  }

  public static int getFlowSwitch() {
    return flowCounter;
  }
}
