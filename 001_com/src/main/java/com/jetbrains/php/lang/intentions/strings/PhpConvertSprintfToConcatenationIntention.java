/*
 * Offers rewriting an sprintf call as a PHP concatenation. The sprintf converter locates the
 * FunctionReference and splits it into parts. The shared base then replaces the call with a
 * BinaryExpression built from those parts by the concatenation converter.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.strings.converters.PhpConcatenationStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpSprintfStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpConvertSprintfToConcatenationIntention
  extends PhpConvertStringRepresentationIntentionBase<FunctionReference, BinaryExpression> {
  @Override
  protected PhpStringRepresentationConverter<FunctionReference> getFromRepresentationPartsSupplier() {
    return PhpSprintfStringRepresentationConverter.INSTANCE;
  }

  @Override
  protected PhpStringRepresentationConverter<BinaryExpression> getToConverter() {
    return PhpConcatenationStringRepresentationConverter.INSTANCE;
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("intention.name.convert.sprintf.call.to.concatenation");
  }

  @Override
  protected @Nullable Presentation getPresentation(Project project,
                                                   FunctionReference targetElement,
                                                   List<PhpStringPartDescriptor> parts) {
    // One or zero parts would leave no concatenation operator to write, so null hides the action;
    // two or more parts show the family name, the same title the base default would give.
    if (parts.size() > 1) {
      return Presentation.of(getFamilyName());
    }
    return null;
  }
}
