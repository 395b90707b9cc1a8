/*
 * Builds ranked constant-name candidates for an introduced value. suggest() reads the logical
 * element from the shared introduce context and adds names to the base class's manager in three
 * tiers. A string literal first contributes names taken from its text, at high priority. Then the
 * names worked out for a variable, from the value and from its place, are rewritten in upper snake
 * case and added at medium and low priority. getDefaultName supplies CONSTANT.
 */
package com.jetbrains.php.refactoring.introduce.introduceConstant;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.refactoring.PhpNameSuggestionUtil;
import com.jetbrains.php.refactoring.PhpNameUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseNameSuggestionProvider;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Constant names (UPPER_SNAKE_CASE) for an introduced value: a string's words first, then the names its value and place
 * suggest for a variable, written as a constant.
 */
public class PhpIntroduceConstantNameSuggestionProvider extends PhpIntroduceBaseNameSuggestionProvider {
  public PhpIntroduceConstantNameSuggestionProvider(PhpIntroduceContext introduceContext, Collection<String> occupiedNames) {
    super(introduceContext, occupiedNames);
  }

  @Override
  protected @NotNull String getDefaultName() {
    return "CONSTANT";
  }

  @Override
  protected void suggest() {
    PsiElement value = myIntroduceContext.getLogicalElement();
    // The string tier exists only for a literal; any other value starts at the medium tier.
    if (value instanceof StringLiteralExpression literal) {
      myManager.add(PhpNameSuggestionUtil.constantNameByString(literal), PhpNameUtil.HIGH_PRIORITY);
    }
    myManager.add(toConstantNames(PhpNameSuggestionUtil.variableNameByValue(value)), PhpNameUtil.MEDIUM_PRIORITY);
    myManager.add(toConstantNames(PhpNameSuggestionUtil.variableNameByPlace(value)), PhpNameUtil.LOW_PRIORITY);
  }

  /** "maxCount" gives "MAX_COUNT". */
  private static List<String> toConstantNames(List<String> variableNames) {
    List<String> names = new ArrayList<>();
    for (String name : variableNames) {
      // Locale.ROOT keeps the upper-casing independent of the user's default locale, so a letter
      // such as i always becomes I.
      names.add(String.join("_", PhpNameUtil.splitName(name)).toUpperCase(Locale.ROOT));
    }
    return names;
  }
}
