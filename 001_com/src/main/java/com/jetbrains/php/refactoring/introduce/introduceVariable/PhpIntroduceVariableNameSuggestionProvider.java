/*
 * Ranks variable-name candidates for an introduced value. Its tiers match the field provider's:
 * the value itself at high priority, then its place, then its type when the element is typed. The
 * constructor takes the declarations around the selection rather than plain names and passes them
 * to the base class. The default name is x.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/** Variable names for an introduced value: from the value itself first, then its place, then its type. */
public class PhpIntroduceVariableNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {
  /**
   * The declarations are the ones PhpIntroduceVariableHandler.getOccupiedElements reports around
   * the selection.
   */
  public PhpIntroduceVariableNameSuggestionProvider(PhpIntroduceContext introduceContext, Set<? extends PhpNamedElement> declarations) {
    super(introduceContext, declarations);
  }

  @Override
  protected @NotNull String getDefaultName() {
    return "x";
  }

  @Override
  protected void suggest() {
    PsiElement value = myIntroduceContext.getLogicalElement();
    myManager.add(PhpNameSuggestionUtil.variableNameByValue(value), PhpNameUtil.HIGH_PRIORITY);
    myManager.add(PhpNameSuggestionUtil.variableNameByPlace(value), PhpNameUtil.MEDIUM_PRIORITY);
    // Type-based names come last and only for typed values; how they are ranked is decided in
    // suggestVariableByType.
    if (value instanceof PhpTypedElement typed) suggestVariableByType(typed);
  }
}
