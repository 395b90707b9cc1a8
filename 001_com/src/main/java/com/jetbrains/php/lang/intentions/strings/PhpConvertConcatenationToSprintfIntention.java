/*
 * Offers rewriting a PHP concatenation as an sprintf call. The shared concatenation converter
 * supplies the parts. The sprintf base rejects places where calls are not allowed and performs the
 * replacement, and this class hides the action when no part would become an argument.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertConcatenationToSprintfIntention extends PhpConvertToSprintfIntentionBase<BinaryExpression> {
  @Override
  protected PhpStringRepresentationConverter<BinaryExpression> getFromRepresentationPartsSupplier() {
    return PhpConcatenationStringRepresentationConverter.INSTANCE;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("convert.concatenation.to.sprintf.call");
  }

  /**
   * Runs only after the base has found a target and confirmed availability; for example 'a' . $x
   * gives a literal part and a variable part, so the action is shown with the family name.
   */
  @Override
  protected @Nullable Presentation getPresentation(Project project,
                                                   BinaryExpression targetElement,
                                                   List<PhpStringPartDescriptor> parts) {
    // A concatenation of string literals only has nothing to pass as sprintf arguments
    if (ContainerUtil.and(parts, e -> StringLiteralExpression.class.isAssignableFrom(e.getElementClass()))) {
      // An empty part list also satisfies the check, so it hides the action too.
      return null;
    }
    return Presentation.of(getFamilyName());
  }
}
