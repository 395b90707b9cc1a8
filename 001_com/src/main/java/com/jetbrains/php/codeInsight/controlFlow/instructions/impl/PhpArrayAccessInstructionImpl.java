/*
 * Records an access to an array element as a linear instruction anchored at the
 * ArrayAccessExpression. It holds the array's variable name and the key element, either of which
 * may be null. process passes the instance to the processor's array-access callback and returns
 * its result.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.typeInference.PhpArrayAccessTypeAnalyzer;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see PhpArrayAccessInstruction
 */
public class PhpArrayAccessInstructionImpl extends PhpAccessInstructionImpl implements PhpArrayAccessInstruction {
  @Nullable
  private final CharSequence myVariableName;

  @Nullable
  private final PsiElement myKey;

  public PhpArrayAccessInstructionImpl(@Nullable CharSequence variableName, @Nullable PsiElement key, @NotNull ArrayAccessExpression anchor, @NotNull PhpAccessInstruction.Access access) {
    super(anchor, access);
    myVariableName = variableName;
    myKey = key;
  }

  @Nullable
  @Override
  public CharSequence getVariableName() {
    return myVariableName;
  }

  @Nullable
  @Override
  public PsiElement getKey() {
    return myKey;
  }

  @Override
  public boolean process(@NotNull PhpInstructionProcessor processor) {
    return processor.processArrayAccessInstruction(this);
  }

  @Override
  public String toString() {
    PsiElement key = getKey();
    // Takes the key from PhpArrayAccessTypeAnalyzer.getKey when that returns non-null, otherwise
    // the key's raw PSI text, or "$null" when there is no key element at all.
    String keyPresentation = StringUtil.notNullize(PhpArrayAccessTypeAnalyzer.getKey(key), key != null ? key.getText() : "$null");
    return super.toString() + "    " + getAccess().toString() + " ARRAY ACCESS $" + getVariableName() + " KEY " + keyPresentation;
  }
}
