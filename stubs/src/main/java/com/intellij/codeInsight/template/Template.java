// Stand-in for the platform's Template: a live template, text with $NAME$ variables whose values expressions compute.
package com.intellij.codeInsight.template;

import java.util.ArrayList;
import java.util.List;

public abstract class Template {
  /** A piece of the template: plain text, or (name != null) a variable. */
  public record Segment(String text, String variableName) {
  }

  /** A variable: its expression, the default used when the expression gives nothing, and whether editing stops at it. */
  public record Variable(String name, Expression expression, Expression defaultValue, boolean alwaysStopAt) {
  }

  public static final String END = "END";

  protected final List<Segment> mySegments = new ArrayList<>();
  protected final List<Variable> myVariables = new ArrayList<>();
  private boolean myToReformat;
  private com.intellij.openapi.util.TextRange myInlineRange;

  public abstract String getKey();

  public void addTextSegment(String text) {
    mySegments.add(new Segment(text, null));
  }

  public void addVariableSegment(String name) {
    mySegments.add(new Segment(null, name));
  }

  public void addEndVariable() {
    addVariableSegment(END);
  }

  public Variable addVariable(String name, Expression expression, Expression defaultValueExpression, boolean isAlwaysStopAt) {
    Variable variable = new Variable(name, expression, defaultValueExpression, isAlwaysStopAt);
    myVariables.add(variable);
    return variable;
  }

  /** The template's text without its variables. */
  public String getTemplateText() {
    StringBuilder text = new StringBuilder();
    for (Segment segment : mySegments) {
      if (segment.variableName() == null) text.append(segment.text());
    }
    return text.toString();
  }

  public List<Segment> getSegments() {
    return mySegments;
  }

  public List<Variable> getVariables() {
    return myVariables;
  }

  public void setToReformat(boolean toReformat) {
    myToReformat = toReformat;
  }

  public boolean isToReformat() {
    return myToReformat;
  }

  /** For an inline template: the range of the document's text it takes the place of when started. */
  public void setInlineRange(com.intellij.openapi.util.TextRange range) {
    myInlineRange = range;
  }

  public com.intellij.openapi.util.TextRange getInlineRange() {
    return myInlineRange;
  }
}
