/*
 * Control-flow instruction for a field access written through a variable, such as $obj->field,
 * holding the field name, the possibly absent variable name and the FieldReference anchor.
 * Visitors receive it through processAccessFieldByVariableInstruction. isSameFieldReference lets
 * analyses match two accesses to the same field, and resolveFields turns the anchor into the
 * declared Field elements.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessFieldByVariableInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessFieldByVariableInstruction {
  @NotNull private final CharSequence myFieldName;
  @Nullable private final CharSequence myVariableName;

  public PhpAccessFieldByVariableInstructionImpl(@NotNull CharSequence fieldName,
                                                 @Nullable CharSequence variableName,
                                                 @NotNull FieldReference anchor,
                                                 @NotNull Access access) {
    super(anchor, access);
    myFieldName = fieldName;
    // Any CharSequence equal to "this" is replaced by the String literal "this", so every $this
    // access stores the same value; other names, including null, are kept as given.
    myVariableName = StringUtil.equals("this", variableName) ? "this" : variableName;
  }

  @NotNull
  @Override
  public CharSequence getFieldName() {
    return myFieldName;
  }

  @Nullable
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldByVariableInstruction(this);
  }

  @Override
  public String toString() {
    // Debug text shows the access kind, "->" with the field name and "BY $" with the variable
    // name, printing "$null" when there is no variable name.
    return super.toString() + "    " + getAccess().toString() + " FIELD REFERENCE " +
           "->" + getFieldName() + " BY $" + getVariableName();
  }

  @Override
  @ApiStatus.Internal
  public boolean isSameFieldReference(@NotNull PhpAccessFieldByVariableInstruction instruction) {
    // Field names must match under PhpLangUtil's field-name rules; then either the variable names
    // match, or the two anchors are equivalent PSI elements, which covers accesses whose variable
    // names differ or are null but point at the same element.
    return PhpLangUtil.equalsFieldNames(instruction.getFieldName(), getFieldName()) &&
           (PhpLangUtil.equalsVariableNames(instruction.getVariableName(), getVariableName()) ||
            PhpPsiUtil.areElementsEquivalent(instruction.getAnchor(), getAnchor()));
  }

  @Override
  public @Nullable FieldReference getFieldReference() {
    // The constructor only accepts a FieldReference anchor, so this cast holds.
    return (FieldReference) myAnchor;
  }

  @Override
  @NotNull
  public Collection<Field> resolveFields() {
    FieldReference reference = getFieldReference();
    // Guards a null reference by returning an empty set instead of resolving.
    if (reference == null) return Collections.emptySet();
    // multiResolve(false) may return several targets; only results whose element is a Field are
    // kept, and collecting into a set drops duplicates.
    return StreamEx.of(reference.multiResolve(false))
      .map(ResolveResult::getElement)
      .select(Field.class)
      .collect(Collectors.toSet());
  }
}
