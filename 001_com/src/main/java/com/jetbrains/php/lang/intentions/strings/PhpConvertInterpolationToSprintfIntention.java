/*
 * Offers rewriting an interpolated PHP string literal as an sprintf call. The interpolation
 * converter locates the literal and supplies its parts, while the inherited sprintf base filters
 * forbidden places, titles the action with the family name and builds the call.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpInterpolationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpConvertInterpolationToSprintfIntention extends PhpConvertToSprintfIntentionBase<StringLiteralExpression> {
  @Override
  protected PhpStringRepresentationConverter<StringLiteralExpression> getFromRepresentationPartsSupplier() {
    return PhpInterpolationStringRepresentationConverter.INSTANCE;
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getFamilyName() {
    return PhpBundle.message("convert.string.interpolation.to.sprintf.call");
  }
}
