/*
 * Offers splitting an interpolated PHP string literal into a concatenation. The interpolation
 * converter locates the literal and breaks it into part descriptors. The shared base's invoke then
 * hands their elements to the concatenation converter, which builds the BinaryExpression that
 * replaces the literal.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertInterpolationToConcatenationIntention
  extends PhpConvertStringRepresentationIntentionBase<StringLiteralExpression, BinaryExpression> {
  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("convert.string.interpolation.to.concatenation");
  }

  @Override
  protected PhpStringRepresentationConverter<StringLiteralExpression> getFromRepresentationPartsSupplier() {
    return PhpInterpolationStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected PhpStringRepresentationConverter<BinaryExpression> getToConverter() {
    return PhpConcatenationStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected @Nullable Presentation getPresentation(Project project,
                                                   StringLiteralExpression targetElement,
                                                   List<PhpStringPartDescriptor> parts) {
    // With zero or one part there is nothing to join, so null hides the action; if a literal
    // yields a text part and a variable part, the size is 2 and the base's family-name title is
    // used.
    return parts.size() > 1 ? super.getPresentation(project, targetElement, parts) : null;
  }
}
