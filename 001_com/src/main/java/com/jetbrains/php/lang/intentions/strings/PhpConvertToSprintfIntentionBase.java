/*
 * Shared base for conversions whose result is an sprintf call. It fixes the destination converter
 * and, before the usual target and part checks, hides the action inside constructs where the code
 * treats a function call as not allowed. Subclasses supply only the source converter and, where
 * needed, a part-level presentation hook.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.intentions.strings.converters.PhpSprintfStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpConvertToSprintfIntentionBase<F extends PsiElement>
  extends PhpConvertStringRepresentationIntentionBase<F, FunctionReference> {
  // Places where a function call is not allowed: parameter defaults, fields and non-define constants
  private static final Condition<PsiElement> FORBIDDEN_PLACES_CONDITION = Conditions.or(
    Conditions.or(Parameter.INSTANCEOF, Field.INSTANCEOF),
    Conditions.and(Constant.INSTANCEOF, Conditions.not(PhpDefine.INSTANCEOF))
  );

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // Walks up from the element and stops at the enclosing statement, so text inside a parameter
    // default, a field or a class constant hides the action while a define() constant does not.
    if (PhpPsiUtil.getParentByCondition(element, false, FORBIDDEN_PLACES_CONDITION, Statement.INSTANCEOF) != null) {
      return null;
    }
    // Only when no forbidden ancestor is found do the target lookup, the supplier's check and the
    // part hook run.
    return super.getPresentation(context, element);
  }

  @Override
  protected PhpStringRepresentationConverter<FunctionReference> getToConverter() {
    // Every subclass builds its result with this same sprintf converter.
    return PhpSprintfStringRepresentationConverter.INSTANCE;
  }
}
