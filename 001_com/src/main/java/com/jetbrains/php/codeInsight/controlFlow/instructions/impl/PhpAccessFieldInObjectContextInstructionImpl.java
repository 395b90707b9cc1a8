/*
 * Control-flow instruction for a field access in object context, storing the accessed field name
 * alongside the FieldReference anchor and access kind from PhpAccessInstructionImpl. Visitors
 * reach it through processAccessFieldInObjectContextInstruction.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.lang.psi.elements.FieldReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpAccessFieldInObjectContextInstructionImpl extends PhpAccessInstructionImpl implements PhpAccessFieldInObjectContextInstruction {
  @NotNull private final CharSequence myFieldName;

  public PhpAccessFieldInObjectContextInstructionImpl(@NotNull CharSequence fieldName,
                                                      @NotNull FieldReference fieldReference,
                                                      @NotNull Access access) {
    super(fieldReference, access);
    myFieldName = fieldName;
  }

  @Override
  @NotNull
  public CharSequence getFieldName() {
    return myFieldName;
  }

  @Override
  @Nullable
  public FieldReference getFieldReference() {
    // The anchor passed to the constructor is always a FieldReference, so the cast of getAnchor
    // cannot fail.
    return (FieldReference)getAnchor();
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processAccessFieldInObjectContextInstruction(this);
  }

  @Override
  public String toString() {
    // Debug text ends with the access kind, the marker text and "::" before the field name, e.g.
    // "... FIELD REFERENCE IN OBJECT CONTEXT::count".
    return super.toString() + "    " + getAccess().toString() + " FIELD REFERENCE IN OBJECT CONTEXT" +
           "::" + getFieldName();
  }
}
