/*
 * Reads conditions for type information about one field reached through one named variable,
 * matching only anchors that refer to that pair.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.dataFlow.type.PhpDefaultTypeDFAnalyzer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFieldReferenceByVariableTypeDFAnalyzer extends PhpDefaultTypeDFAnalyzer {
  @NotNull private final CharSequence myFieldName;
  @Nullable private final CharSequence myVariableName;

  public PhpFieldReferenceByVariableTypeDFAnalyzer(@NotNull CharSequence fieldName, @Nullable CharSequence variableName) {
    myFieldName = fieldName;
    myVariableName = variableName;
  }

  @Override
  protected boolean isSameElement(@Nullable PsiElement anchor) {
    // With a null variable name no anchor matches, so conditions never contribute a type.
    return myVariableName != null && PhpCodeInsightUtil.isSameElementFieldReference(anchor, myVariableName, myFieldName);
  }
}
