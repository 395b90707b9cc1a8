/*
 * A mod-command quick fix that sets a PHP function's declared return type to a given type. The
 * constructor turns both the function's current declared type and the new type into display
 * strings for the action label. invoke hands the actual rewrite to
 * PhpChangeReturnTypeQuickFix.changeReturnType with the stored new type.
 */
package com.jetbrains.php.lang.annotator;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeReturnTypeQuickFix;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeReturnTypeAnnotatorFix extends PsiUpdateModCommandAction<Function> {
  @NotNull
  private final PhpType myNewType;
  /**
   * Computed once in the constructor, so the label keeps the strings built when the fix was
   * created.
   */
  private final String myNewTypePresentation;
  private final String myCurrentTypePresentation;

  public PhpChangeReturnTypeAnnotatorFix(@NotNull Function function, @NotNull PhpType newType) {
    super(function);
    Project project = function.getProject();
    // Read before any change, so the label can show the type being replaced next to its
    // replacement.
    @NotNull PhpType currentType = function.getDeclaredType();
    myNewType = newType;
    myNewTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, myNewType, function);
    myCurrentTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, currentType, function);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull Function function, @NotNull ModPsiUpdater updater) {
    // Works on the function passed in by the action, not the one held from the constructor; only
    // the stored type carries over.
    PhpChangeReturnTypeQuickFix.changeReturnType(function, myNewType);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull Function element) {
    // The message takes the current type first and the new type second.
    return Presentation.of(
      PhpBundle.message("quickfix.strict.type.checking.change.return.type.name", myCurrentTypePresentation, myNewTypePresentation));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.family");
  }
}
