// Stand-in for the platform's TemplateState: a template running in an editor. Starting it writes the template's text at
// the caret with each variable's computed value, then editing stops at the variables in turn (nextTab); at the end the
// caret goes to $END$ and the listeners are told. The values stay as computed: this host does not type into them.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateEditingListener;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TemplateState implements Disposable {
  static final Key<TemplateState> TEMPLATE_STATE_KEY = Key.create("TEMPLATE_STATE_KEY");

  private final Project myProject;
  private final Editor myEditor;
  private final Map<Object, Object> myProperties = new HashMap<>();
  private final List<TemplateEditingListener> myListeners = new ArrayList<>();
  private final Map<String, RangeMarker> myVariableRanges = new LinkedHashMap<>();
  private final List<String> myStops = new ArrayList<>();
  private final List<RangeMarker> myMirrors = new ArrayList<>();
  private Template myTemplate;
  private RangeMarker myTemplateRange;
  private int myCurrentStop;
  private boolean myFinished;

  public TemplateState(Project project, Editor editor) {
    myProject = project;
    myEditor = editor;
  }

  /**
   * Here isToReformat is never consulted and no TemplateOptionalProcessor runs. The platform's
   * state reformats the inserted text when the template asks for it and lets those processors work
   * on the text.
   */
  void start(Template template, TemplateEditingListener listener) {
    myTemplate = template;
    if (listener != null) myListeners.add(listener);
    myEditor.putUserData(TEMPLATE_STATE_KEY, this);
    Document document = myEditor.getDocument();
    if (template.getInlineRange() != null) {
      document.deleteString(template.getInlineRange().getStartOffset(), template.getInlineRange().getEndOffset());
      myEditor.getCaretModel().moveToOffset(template.getInlineRange().getStartOffset());
    }
    int start = myEditor.getCaretModel().getOffset();
    StringBuilder text = new StringBuilder();
    Map<String, String> values = new HashMap<>();
    Map<String, int[]> ranges = new LinkedHashMap<>();
    for (Template.Segment segment : template.getSegments()) {
      String name = segment.variableName();
      String piece = name == null ? segment.text() : values.computeIfAbsent(name, n -> computeValue(template, n, start));
      if (name != null) ranges.putIfAbsent(name, new int[]{start + text.length(), start + text.length() + piece.length()});
      text.append(piece);
    }
    document.insertString(start, text);
    ranges.forEach((name, range) -> {
      RangeMarker marker = document.createRangeMarker(range[0], range[1]);
      marker.setGreedyToLeft(true);
      marker.setGreedyToRight(true);
      myVariableRanges.put(name, marker);
    });
    int offset = start + text.length();
    myTemplateRange = document.createRangeMarker(start, offset);
    for (Template.Variable variable : template.getVariables()) {
      if (variable.alwaysStopAt() && myVariableRanges.containsKey(variable.name())) myStops.add(variable.name());
    }
    if (myStops.isEmpty()) {
      gotoEnd(false);
    }
    else {
      // The caret only moves to the end of the variable. The platform's state also selects the
      // variable's text, so that typing replaces it, and offers the expression's lookup items.
      // Neither happens in this stub.
      myEditor.getCaretModel().moveToOffset(myVariableRanges.get(myStops.get(0)).getEndOffset());
    }
  }

  /**
   * Starts the template over text already in the document: the variable covers the first range, and the other ranges
   * repeat whatever it holds when the template ends (an in-place rename of a name and its references).
   */
  public void startInPlace(Template template, String variableName, List<TextRange> ranges, TemplateEditingListener listener) {
    myTemplate = template;
    if (listener != null) myListeners.add(listener);
    myEditor.putUserData(TEMPLATE_STATE_KEY, this);
    Document document = myEditor.getDocument();
    for (TextRange range : ranges) {
      RangeMarker marker = document.createRangeMarker(range.getStartOffset(), range.getEndOffset());
      marker.setGreedyToLeft(true);
      marker.setGreedyToRight(true);
      if (myVariableRanges.isEmpty()) myVariableRanges.put(variableName, marker);
      else myMirrors.add(marker);
    }
    RangeMarker primary = myVariableRanges.get(variableName);
    myTemplateRange = document.createRangeMarker(primary.getStartOffset(), primary.getEndOffset());
    myStops.add(variableName);
    myEditor.getCaretModel().moveToOffset(primary.getEndOffset());
  }

  private String computeValue(Template template, String name, int offset) {
    for (Template.Variable variable : template.getVariables()) {
      if (!variable.name().equals(name)) continue;
      String value = calculate(variable.expression(), offset);
      if (value == null || value.isEmpty()) value = calculate(variable.defaultValue(), offset);
      return value == null ? "" : value;
    }
    return "";
  }

  private String calculate(Expression expression, int offset) {
    if (expression == null) return null;
    Result result = expression.calculateResult(new ExpressionContext() {
      @Override
      public Project getProject() {
        return myProject;
      }

      @Override
      public Editor getEditor() {
        return myEditor;
      }

      @Override
      public int getStartOffset() {
        return offset;
      }
    });
    return result == null ? null : result.toString();
  }

  public Template getTemplate() {
    return myTemplate;
  }

  public Editor getEditor() {
    return myEditor;
  }

  public Map<Object, Object> getProperties() {
    return myProperties;
  }

  public boolean isFinished() {
    return myFinished;
  }

  public void addTemplateStateListener(TemplateEditingListener listener) {
    myListeners.add(listener);
  }

  public TextRange getVariableRange(String variableName) {
    RangeMarker marker = myVariableRanges.get(variableName);
    return marker == null ? null : marker.getTextRange();
  }

  /** The range of the variable editing stops at now. */
  public TextRange getCurrentVariableRange() {
    return myFinished || myCurrentStop >= myStops.size() ? null : getVariableRange(myStops.get(myCurrentStop));
  }

  /** Goes on to the next variable; after the last one the template ends. */
  public void nextTab() {
    if (++myCurrentStop < myStops.size()) {
      // As in start, the caret moves to the end of the stop's range without selecting it or
      // showing lookup items, unlike the platform.
      myEditor.getCaretModel().moveToOffset(myVariableRanges.get(myStops.get(myCurrentStop)).getEndOffset());
    }
    else {
      gotoEnd(false);
    }
  }

  /** Ends the template: the caret goes to $END$ (or the template's end). brokenOff: ended by the user before the last variable. */
  public void gotoEnd(boolean brokenOff) {
    if (myFinished) return;
    if (!brokenOff) {
      updateMirrors();
      for (TemplateEditingListener listener : new ArrayList<>(myListeners)) listener.beforeTemplateFinished(this, myTemplate);
    }
    RangeMarker end = myVariableRanges.get(Template.END);
    myEditor.getCaretModel().moveToOffset(end != null ? end.getStartOffset() : myTemplateRange.getEndOffset());
    finish();
    for (TemplateEditingListener listener : new ArrayList<>(myListeners)) listener.templateFinished(myTemplate, brokenOff);
  }

  private void updateMirrors() {
    if (myMirrors.isEmpty()) return;
    RangeMarker primary = myVariableRanges.values().iterator().next();
    String text = primary.getTextRange().substring(myEditor.getDocument().getText());
    List<RangeMarker> mirrors = new ArrayList<>(myMirrors);
    mirrors.sort((a, b) -> b.getStartOffset() - a.getStartOffset());
    for (RangeMarker mirror : mirrors) {
      if (mirror.isValid()) myEditor.getDocument().replaceString(mirror.getStartOffset(), mirror.getEndOffset(), text);
    }
  }

  public void cancelTemplate() {
    if (myFinished) return;
    finish();
    for (TemplateEditingListener listener : new ArrayList<>(myListeners)) listener.templateCancelled(myTemplate);
  }

  private void finish() {
    myFinished = true;
    myEditor.putUserData(TEMPLATE_STATE_KEY, null);
    Disposer.dispose(this);
  }

  @Override
  public void dispose() {
  }
}
