/*
 * Shared availability and titling for conversions whose result is an interpolated PHP string
 * literal. Each part descriptor from the source supplier is screened. Named function calls, class
 * constant references and static members reached through anything but a variable are rejected, and
 * literals and numbers are accepted. Any other part is accepted only if the annotator says it can
 * follow an opening brace inside a string. If every part passes, the title depends on whether all
 * parts are literals or numbers.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpConvertToInterpolationIntentionBase<F extends PsiElement>
  extends PhpConvertStringRepresentationIntentionBase<F, StringLiteralExpression> {
  @Override
  protected PhpStringRepresentationConverter<StringLiteralExpression> getToConverter() {
    return PhpInterpolationStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected @Nullable Presentation getPresentation(Project project,
                                                   F targetElement,
                                                   List<PhpStringPartDescriptor> parts) {
    // A single unembeddable part, for example strlen($s) in 'a' . strlen($s), hides the action
    // entirely.
    if (ContainerUtil.exists(parts, e -> !possiblePartOfStringInterpolation(e))) {
      return null;
    }
    // For 'a' . 1 every part is a literal or NUMBER, so the scalar title is used, while 'a' . $x
    // gets the interpolation title; an empty list takes the scalar title.
    return Presentation.of(ContainerUtil.and(parts, e -> canBeInlinedIntoInterpolation(e)) ? getScalarFixName()
                                                                                           : getInterpolationFixName());
  }

  protected abstract @NotNull @Nls String getInterpolationFixName();

  protected abstract @NotNull @IntentionName String getScalarFixName();

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    // The family name is always the interpolation title, even where the scalar title is what gets
    // shown.
    return getInterpolationFixName();
  }

  private static boolean possiblePartOfStringInterpolation(PhpStringPartDescriptor e) {
    // Named function calls cannot be embedded into a string
    if (FunctionReference.class.isAssignableFrom(e.getElementClass()) &&
        !MethodReference.class.isAssignableFrom(e.getElementClass())) {
      // The class test uses the descriptor's element class; if the element itself is not a
      // FunctionReference, tryCast yields null and the part falls through to the later checks.
      FunctionReference functionReference = ObjectUtils.tryCast(e.getElement(), FunctionReference.class);
      if (functionReference != null) {
        String functionReferenceName = functionReference.getName();
        // A call whose name is null or empty is not rejected here and continues to the member and
        // annotator checks.
        if (StringUtil.isNotEmpty(functionReferenceName)) {
          return false;
        }
      }
    }
    // Class constants and static members accessed via a class name cannot be embedded either
    if (MemberReference.class.isAssignableFrom(e.getElementClass())) {
      MemberReference memberReference = ObjectUtils.tryCast(e.getElement(), MemberReference.class);
      if (memberReference instanceof ClassConstantReference) {
        return false;
      }
      if (memberReference != null && memberReference.isStatic()) {
        // Static access passes this check only when the class part is a variable, as in
        // $obj::$prop; a class written by name is rejected.
        if (!(memberReference.getClassReference() instanceof Variable)) {
          return false;
        }
      }
    }
    // Literals and numbers pass without asking the annotator; every other element class passes
    // only if the annotator accepts it after chLBRACE.
    return canBeInlinedIntoInterpolation(e) ||
           PhpAnnotatorVisitor.possiblePartOfStringInterpolation(e.getElementClass(), PhpTokenTypes.chLBRACE);
  }

  private static boolean canBeInlinedIntoInterpolation(PhpStringPartDescriptor e) {
    // Plain text and numeric literals, whose values can sit directly in the string body without an
    // embedded expression.
    return StringLiteralExpression.class.isAssignableFrom(e.getElementClass()) || e.getElementType() == PhpElementTypes.NUMBER;
  }
}
