/*
 * Offers turning an sprintf call into an interpolated string literal. The sprintf converter
 * supplies the call's parts, and the interpolation base screens them, chooses between the scalar
 * and interpolation titles and builds the replacing literal.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.codeInspection.util.IntentionName;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpSprintfStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import org.jetbrains.annotations.NotNull;

public final class PhpConvertSprintfToInterpolationIntention extends PhpConvertToInterpolationIntentionBase<FunctionReference> {
  @Override
  protected PhpStringRepresentationConverter<FunctionReference> getFromRepresentationPartsSupplier() {
    return PhpSprintfStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected @NotNull String getInterpolationFixName() {
    return PhpBundle.message("intention.name.convert.sprintf.call.to.string.interpolation");
  }

  /**
   * Shown instead of the interpolation title when every part is a string literal or number.
   */
  @Override
  protected @NotNull @IntentionName String getScalarFixName() {
    return PhpBundle.message("intention.name.convert.sprintf.call.to.scalar.value");
  }
}
