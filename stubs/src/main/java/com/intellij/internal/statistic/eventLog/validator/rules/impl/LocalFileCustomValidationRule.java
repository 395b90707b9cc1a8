// Stand-in for the platform's LocalFileCustomValidationRule: a rule that lets a value be reported as it is only when it
// is one of the lines of a list shipped beside the given class.
package com.intellij.internal.statistic.eventLog.validator.rules.impl;

import com.intellij.internal.statistic.eventLog.validator.ValidationResultType;
import com.intellij.internal.statistic.eventLog.validator.rules.EventContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class LocalFileCustomValidationRule extends CustomValidationRule {
  private final String myRuleId;
  private final Class<?> myResource;
  private final String myPath;
  private Set<String> myAllowed;

  protected LocalFileCustomValidationRule(String ruleId, Class<?> resource, String path) {
    myRuleId = ruleId;
    myResource = resource;
    myPath = path;
  }

  @Override
  public String getRuleId() {
    return myRuleId;
  }

  @Override
  protected ValidationResultType doValidate(String data, EventContext context) {
    return allowed().contains(data) ? ValidationResultType.ACCEPTED : ValidationResultType.REJECTED;
  }

  private synchronized Set<String> allowed() {
    if (myAllowed == null) {
      try (InputStream stream = myResource.getResourceAsStream(myPath)) {
        myAllowed = stream == null ? Set.of()
                                   : new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).lines()
                                     .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toSet());
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return myAllowed;
  }
}
