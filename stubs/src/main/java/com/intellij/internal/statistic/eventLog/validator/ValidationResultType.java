// Stand-in for the platform's ValidationResultType: what a statistics validation rule decides about a value.
package com.intellij.internal.statistic.eventLog.validator;

public enum ValidationResultType {
  /**
   * Only three of the platform's results are kept here.
   */
  ACCEPTED, THIRD_PARTY, REJECTED
}
