/*
 * Offers turning a PHP concatenation into an interpolated string literal. The concatenation
 * converter finds the BinaryExpression and splits it into parts. The inherited interpolation base
 * then decides whether the action is offered, picks its title and rebuilds the parts as an
 * interpolated literal.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.codeInspection.util.IntentionName;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;

import org.jetbrains.annotations.NotNull;

public final class PhpConvertConcatenationToInterpolationIntention extends PhpConvertToInterpolationIntentionBase<BinaryExpression> {
  @Override
  protected PhpStringRepresentationConverter<BinaryExpression> getFromRepresentationPartsSupplier() {
    return PhpConcatenationStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected @NotNull String getInterpolationFixName() {
    return PhpBundle.message("intention.name.convert.concatenation.to.string.interpolation");
  }

  /**
   * Title used when every part is a string literal or number, so nothing but constant text ends up
   * in the result.
   */
  @Override
  protected @NotNull @IntentionName String getScalarFixName() {
    return PhpBundle.message("intention.name.convert.concatenation.to.scalar.value");
  }
}
