// Stand-in for the platform's CustomValidationRule: a registered rule, known by its id, that decides whether a value of
// a statistics event may be reported as it is.
package com.intellij.internal.statistic.eventLog.validator.rules.impl;

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType;
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext;

public abstract class CustomValidationRule {
  public abstract String getRuleId();

  protected abstract ValidationResultType doValidate(String data, EventContext context);

  public ValidationResultType validate(String data, EventContext context) {
    return doValidate(data, context);
  }
}
