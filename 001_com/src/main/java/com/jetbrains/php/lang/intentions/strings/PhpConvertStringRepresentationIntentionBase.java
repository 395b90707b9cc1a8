/*
 * Shared skeleton for PHP string-conversion actions. A source-side supplier finds the target
 * element around the caret and splits it into part descriptors, and a destination-side converter
 * rebuilds those parts as a new expression. Availability runs in order: target lookup, the
 * supplier's own check, then a part-level hook that subclasses override to hide or retitle the
 * action. The edit computes the target and parts again and replaces the target element in place.
 */
package com.jetbrains.php.lang.intentions.strings;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringPartDescriptor;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationConverter;
import com.jetbrains.php.lang.intentions.strings.converters.PhpStringRepresentationPartsSupplier;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpConvertStringRepresentationIntentionBase<F extends PsiElement, T extends PsiElement>
  extends PsiUpdateModCommandAction<PsiElement> {
  public PhpConvertStringRepresentationIntentionBase() {
    // Accepts any PSI element; narrowing to the real source type is left to getTargetElement.
    super(PsiElement.class);
  }

  protected abstract PhpStringRepresentationPartsSupplier<F> getFromRepresentationPartsSupplier();

  protected abstract PhpStringRepresentationConverter<T> getToConverter();

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    PhpStringRepresentationPartsSupplier<F> fromRepresentationPartsSupplier = getFromRepresentationPartsSupplier();
    F targetElement = fromRepresentationPartsSupplier.getTargetElement(element);
    // No matching source construct at this element, so the action is not offered.
    if (targetElement == null) return null;
    if (!fromRepresentationPartsSupplier.isAvailable(targetElement, context)) return null;

    // Parts are computed only after both checks pass and are handed to the overridable hook below.
    return getPresentation(context.project(), targetElement, fromRepresentationPartsSupplier.getStringParts(targetElement, context));
  }

  /**
   * Default shows the family name whenever this point is reached, even for an empty part list;
   * subclasses return null to hide the action or pick another title.
   */
  protected @Nullable Presentation getPresentation(Project project,
                                                   F targetElement,
                                                   List<PhpStringPartDescriptor> parts) {
    return Presentation.of(getFamilyName());
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    F targetElement = getFromRepresentationPartsSupplier().getTargetElement(element);
    if (targetElement != null) {
      // isAvailable is not rechecked here; only the PSI elements of the descriptors reach the
      // converter, in the order the supplier returned them.
      List<PsiElement> parts = ContainerUtil.map(getFromRepresentationPartsSupplier().getStringParts(targetElement, context),
                                                 PhpStringPartDescriptor::getElement);
      // The new expression replaces the whole target element, not just the parts.
      targetElement.replace(getToConverter().createExpression(context.project(), parts));
    }
  }
}
