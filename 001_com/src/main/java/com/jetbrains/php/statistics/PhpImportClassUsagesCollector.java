/*
 * Defines a counter statistics group for the PHP "import class" action, with three events: the
 * action invoked directly, a candidate chosen from a popup, and the popup closed. Every event
 * carries the number of candidates and the syntactic place of the class reference, and the
 * popup-selection event also carries the index of the chosen candidate. The events are public
 * static fields that other code can log, and getPlace computes the place value from a reference's
 * PSI context. The platform reads the group through getGroup.
 */
package com.jetbrains.php.statistics;

import com.intellij.internal.statistic.eventLog.EventLogGroup;
import com.intellij.internal.statistic.eventLog.events.EventField;
import com.intellij.internal.statistic.eventLog.events.EventFields;
import com.intellij.internal.statistic.eventLog.events.EventId2;
import com.intellij.internal.statistic.eventLog.events.EventId3;
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;

import org.jetbrains.annotations.NotNull;

public final class PhpImportClassUsagesCollector extends CounterUsagesCollector {

  /**
   * Place values logged in the class_reference_place field; UNKNOWN covers any context that
   * getPlace does not recognise.
   */
  public enum Place {
    DOC_COMMENT,
    FIELD_TYPE,
    PARAMETER_TYPE,
    RETURN_TYPE,
    METHOD_CALL,
    CLASS_CONSTANT_REFERENCE,
    RETURN_NEW_EXPRESSION,
    NEW_EXPRESSION,
    IMPLEMENTS_LIST,
    EXTENDS_LIST,
    UNKNOWN
  }

  /**
   * Every event below is registered on this group, so each is logged under this group id and
   * version.
   */
  private final static EventLogGroup GROUP = new EventLogGroup("php.import.class.usages", 3);

  private static final EventField<Integer> NUMBER_OF_CANDIDATES = EventFields.Int("number_of_candidates");
  private static final EventField<Place> CLASS_REFERENCE_PLACE = EventFields.Enum("class_reference_place", Place.class);

  public static final EventId2<Integer, Place> IMPORT_CLASS_INVOKED = GROUP.registerEvent(
    "php.import.class.invoked",
    NUMBER_OF_CANDIDATES,
    CLASS_REFERENCE_PLACE);

  /**
   * Same fields as IMPORT_CLASS_INVOKED plus an extra integer field holding the position of the
   * selected candidate in the popup.
   */
  public static final EventId3<Integer, Place, Integer> IMPORT_CLASS_INVOKED_FROM_POPUP = GROUP.registerEvent(
    "php.import.class.invoked.from.popup",
    NUMBER_OF_CANDIDATES,
    CLASS_REFERENCE_PLACE,
    EventFields.Int("index_of_selected_candidate_in_popup"));

  public static final EventId2<Integer, Place> IMPORT_CLASS_POPUP_CLOSED = GROUP.registerEvent(
    "php.import.class.popup.closed",
    NUMBER_OF_CANDIDATES,
    CLASS_REFERENCE_PLACE);

  @Override
  public EventLogGroup getGroup() {
    return GROUP;
  }

  /**
   * Checks run in a fixed order and the first match wins, so a doc type is classified from the
   * reference itself before its parent is looked at; the result is never null.
   */
  @NotNull
  public static Place getPlace(@NotNull PhpReference reference) {
    if (reference instanceof PhpDocType) {
      return Place.DOC_COMMENT;
    }
    PsiElement parent = reference.getParent();
    if (parent instanceof PhpFieldType) {
      return Place.FIELD_TYPE;
    }
    if (parent instanceof PhpParameterType) {
      return Place.PARAMETER_TYPE;
    }
    if (parent instanceof PhpReturnType) {
      return Place.RETURN_TYPE;
    }
    if (parent instanceof MethodReference) {
      return Place.METHOD_CALL;
    }
    if (parent instanceof ClassConstantReference) {
      return Place.CLASS_CONSTANT_REFERENCE;
    }
    // For `return new Foo();` the parent is a NewExpression and the grandparent a PhpReturn, which
    // gives RETURN_NEW_EXPRESSION; for `$x = new Foo();` it gives NEW_EXPRESSION.
    if (parent instanceof NewExpression) {
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof PhpReturn) {
        return Place.RETURN_NEW_EXPRESSION;
      }
      return Place.NEW_EXPRESSION;
    }
    if (parent instanceof ImplementsList) {
      return Place.IMPLEMENTS_LIST;
    }
    if (parent instanceof ExtendsList) {
      return Place.EXTENDS_LIST;
    }
    return Place.UNKNOWN;
  }
}
