/*
 * Holds the dead-code inspection's settings on which declarations to report. They are public
 * fields, read from and written to XML by XmlSerializer and bound to the options UI by their
 * names. getOptionsPane lays out a checkbox per kind, with a visibility dropdown nested under
 * methods, fields and class constants. getOptionController ties those controls back to the same
 * fields. isAccepted answers the per-kind switch; for members, isComparableByVisibility and
 * getAcceptedVisibility give the access limit.
 */
package com.jetbrains.php.lang.inspections.reference;

import com.intellij.codeInspection.options.OptDropdown;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.options.OptionController;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassMember;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefConstant;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefField;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunction;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethod;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * The dead-code inspection's options of which declarations to report: each kind on or off, and for class members
 * the most visible access that is still reported (PUBLIC reports all).
 */
public final class PhpMembersToReportOptionsPanel {
  /**
   * Each field name doubles as a bind id in getOptionsPane and as the name XmlSerializer stores it
   * under, so renaming a field breaks both the binding and saved settings.
   */
  public boolean REPORT_CLASSES = true;
  public boolean REPORT_FUNCTIONS = true;
  public boolean REPORT_CONSTANTS = true;
  public boolean REPORT_METHODS = true;
  public boolean REPORT_FIELDS = true;
  public boolean REPORT_CLASS_CONSTANTS = true;
  /**
   * Stored as the name of a PhpModifier.Access constant, which getAcceptedVisibility parses with
   * valueOf; any other text makes that call throw IllegalArgumentException.
   */
  public String METHODS_VISIBILITY = PhpModifier.Access.PUBLIC.name();
  public String FIELDS_VISIBILITY = PhpModifier.Access.PUBLIC.name();
  public String CLASS_CONSTANTS_VISIBILITY = PhpModifier.Access.PUBLIC.name();

  public void readSettings(@NotNull Element node) {
    XmlSerializer.deserializeInto(this, node);
  }

  public void writeSettings(@NotNull Element node) {
    XmlSerializer.serializeInto(this, node);
  }

  @NotNull
  public OptPane getOptionsPane() {
    // Each bind id must equal a field name above, because OptionController.fieldsOf reads and
    // writes the fields by name. The dropdown passed as the third argument is nested under its
    // checkbox.
    return OptPane.pane(
      OptPane.checkbox("REPORT_CLASSES", "Classes"),
      OptPane.checkbox("REPORT_FUNCTIONS", "Functions"),
      OptPane.checkbox("REPORT_CONSTANTS", "Constants"),
      OptPane.checkbox("REPORT_METHODS", "Methods", visibility("METHODS_VISIBILITY")),
      OptPane.checkbox("REPORT_FIELDS", "Fields", visibility("FIELDS_VISIBILITY")),
      OptPane.checkbox("REPORT_CLASS_CONSTANTS", "Class constants", visibility("CLASS_CONSTANTS_VISIBILITY")));
  }

  private static OptDropdown visibility(@NotNull String bindId) {
    // Option keys are the Access enum names, matching what getAcceptedVisibility later parses back
    // with valueOf.
    return OptPane.dropdown(bindId, "Up to visibility",
                            OptPane.option(PhpModifier.Access.PUBLIC.name(), "public"),
                            OptPane.option(PhpModifier.Access.PROTECTED.name(), "protected"),
                            OptPane.option(PhpModifier.Access.PRIVATE.name(), "private"));
  }

  @NotNull
  public OptionController getOptionController() {
    return OptionController.fieldsOf(this);
  }

  /**
   * Whether declarations of this kind (a PSI element or its node) are reported at all.
   */
  public boolean isAccepted(@NotNull UserDataHolder listOwner) {
    // PSI elements and graph nodes are tested side by side, so the same switch applies whichever
    // form the caller holds.
    if (listOwner instanceof PhpRefClass || listOwner instanceof PhpClass) return REPORT_CLASSES;
    if (listOwner instanceof PhpRefField || listOwner instanceof Field) {
      // A field that is a class constant falls under REPORT_CLASS_CONSTANTS; other fields fall
      // under REPORT_FIELDS.
      return isConstant(listOwner) ? REPORT_CLASS_CONSTANTS : REPORT_FIELDS;
    }
    // The method test comes before the function test, so a method is governed by REPORT_METHODS
    // even if its type also counts as a function.
    if (listOwner instanceof PhpRefMethod || listOwner instanceof Method) return REPORT_METHODS;
    if (listOwner instanceof PhpRefFunction || listOwner instanceof Function) return REPORT_FUNCTIONS;
    if (listOwner instanceof PhpRefConstant || listOwner instanceof Constant) return REPORT_CONSTANTS;
    // Any other kind has no switch and is always reported.
    return true;
  }

  /**
   * Class members, and closures (judged by the method that holds them), are reported by their access.
   */
  public boolean isComparableByVisibility(@NotNull UserDataHolder listOwner) {
    // Functions are included so that a closure can be compared through the method that holds it;
    // the comparison against the limit is left to callers.
    return listOwner instanceof PhpRefClassMember || listOwner instanceof PhpClassMember
           || listOwner instanceof PhpRefFunction || listOwner instanceof Function;
  }

  /**
   * The most visible access of this kind of member that is reported.
   */
  @NotNull
  public PhpModifier.Access getAcceptedVisibility(@NotNull UserDataHolder listOwner) {
    // Only fields get their own settings, split by isConstant. Every other owner, methods and
    // functions included, falls back to METHODS_VISIBILITY. For example, FIELDS_VISIBILITY set to
    // "PROTECTED" gives Access.PROTECTED for a plain field.
    String visibility = listOwner instanceof PhpRefField || listOwner instanceof Field
                        ? (isConstant(listOwner) ? CLASS_CONSTANTS_VISIBILITY : FIELDS_VISIBILITY)
                        : METHODS_VISIBILITY;
    return PhpModifier.Access.valueOf(visibility);
  }

  private static boolean isConstant(@NotNull UserDataHolder field) {
    // Reached only for a PhpRefField or a Field, so anything that is not a PhpRefField is cast to
    // Field; each form answers through its own isConstant.
    return field instanceof PhpRefField refField ? refField.isConstant() : ((Field)field).isConstant();
  }
}
