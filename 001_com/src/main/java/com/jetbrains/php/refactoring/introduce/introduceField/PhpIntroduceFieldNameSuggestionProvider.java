/*
 * Ranks field-name candidates for an introduced value. suggest() takes the logical element from
 * the shared introduce context and adds names to the base class's manager. Names drawn from the
 * value itself go in at high priority, then names from its place at medium priority. Type-based
 * names are added through the base class's suggestVariableByType. The default name is field.
 */
package com.jetbrains.php.refactoring.introduce.introduceField;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/** Field names for an introduced value: from the value itself first, then its place, then its type. */
public class PhpIntroduceFieldNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {
  public PhpIntroduceFieldNameSuggestionProvider(PhpIntroduceContext introduceContext, Collection<String> occupiedNames) {
    super(introduceContext, occupiedNames);
  }

  @Override
  protected @NotNull String getDefaultName() {
    return "field";
  }

  @Override
  protected void suggest() {
    PsiElement value = myIntroduceContext.getLogicalElement();
    // The field tiers match the variable provider's and are not upper-cased like constant names.
    myManager.add(PhpNameSuggestionUtil.variableNameByValue(value), PhpNameUtil.HIGH_PRIORITY);
    myManager.add(PhpNameSuggestionUtil.variableNameByPlace(value), PhpNameUtil.MEDIUM_PRIORITY);
    // Only typed elements get type-based names; other values stop after the place tier.
    if (value instanceof PhpTypedElement typed) suggestVariableByType(typed);
  }
}
