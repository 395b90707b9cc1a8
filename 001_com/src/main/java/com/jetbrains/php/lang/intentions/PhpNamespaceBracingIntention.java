/*
 * Offers, for a namespace without braces, to convert namespaces to the braced form.
 * getPresentation shows the action only when the caret element is a direct child of an unbraced
 * namespace and is not its GroupStatement body. invoke does not use that namespace. It passes the
 * whole containing file to PhpNamespaceBraceConverter.braceAllInFile, so the change applies at
 * file level rather than to the namespace at the caret alone.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.refactoring.PhpNamespaceBraceConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpNamespaceBracingIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpNamespaceBracingIntention() {
    super(PsiElement.class);
  }

  @Override
  protected void invoke(@NotNull final ActionContext context,
                        @NotNull final PsiElement element,
                        @NotNull ModPsiUpdater updater) {
    final Project project = context.project();
    final PsiFile file = element.getContainingFile();
    // The element is only used to reach its file. Applicability was already decided in
    // getPresentation.
    PhpNamespaceBraceConverter.braceAllInFile(project, file);
  }

  @Nullable
  @Override
  protected Presentation getPresentation(@NotNull final ActionContext context,
                                         @NotNull final PsiElement element) {
    return getNamespaceElement(element) != null ? Presentation.of(getTitle()) : null;
  }

  @NotNull
  @Override
  public String getFamilyName() {
    return getTitle();
  }

  @Nullable
  private static PhpNamespace getNamespaceElement(@NotNull final PsiElement element) {
    PsiElement parent = element.getParent();
    if (parent instanceof PhpNamespace &&
        !(element instanceof GroupStatement || ((PhpNamespace)parent).isBraced())) {
      return (PhpNamespace)parent;
    }
    return null;
  }

  @IntentionFamilyName
  public static String getTitle() {
    return PhpBundle.message("intention.namespace.bracing");
  }
}
