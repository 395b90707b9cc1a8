/*
 * Offers a quick fix that rewrites the declared return type of the function enclosing the problem.
 * The constructor turns both types into declaration text once, for the fix's title only. applyFix
 * climbs from the problem element to the nearest Function and hands off to the static
 * changeReturnType, which other code can also call directly. That method renders the type again
 * for the function itself and builds a return-type PSI node from the text. It then either swaps
 * that node for the existing declaration or has the change-signature processor insert it.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeSignatureProcessor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Sets the declared return type of the function around the problem to a given type, replacing the
 * one it has or adding one after its parameter list.
 */
public class PhpChangeReturnTypeQuickFix extends PsiUpdateModCommandQuickFix {
  /**
   * Kept as a type, not text: the title strings are rendered with no function context (null),
   * while changeReturnType renders this type again with the target function passed in.
   */
  private final @NotNull PhpType myNewType;
  private final String myCurrentTypePresentation;
  private final String myNewTypePresentation;

  public PhpChangeReturnTypeQuickFix(@NotNull Project project, @NotNull PhpType currentType, @NotNull PhpType newType) {
    myNewType = newType;
    myCurrentTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, currentType, null);
    myNewTypePresentation = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, newType, null);
  }

  @Override
  public @Nls @NotNull String getName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.name", myCurrentTypePresentation, myNewTypePresentation);
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.strict.type.checking.change.return.type.family");
  }

  @Override
  protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // Looks upward from the problem element; when no enclosing Function is found, the fix changes
    // nothing.
    Function function = PhpPsiUtil.getParentOfClass(element, false, Function.class);
    if (function != null) {
      changeReturnType(function, myNewType);
    }
  }

  /** Writes the type as the function's return type; a type with no declarable form changes nothing. */
  public static void changeReturnType(@NotNull Function function, @NotNull PhpType newType) {
    String typeText = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(function.getProject(), newType, function);
    // A null rendering means the type has no declarable form, so the function is left untouched
    // instead of getting an empty declaration.
    if (typeText == null) {
      return;
    }
    PhpReturnType newDeclaration = PhpPsiElementFactory.createReturnType(function.getProject(), typeText);
    // The choice between replacing and adding depends on whether the function already declares a
    // return type.
    PsiElement oldDeclaration = function.getTypeDeclaration();
    if (oldDeclaration != null) {
      oldDeclaration.replace(newDeclaration);
    }
    else {
      PhpChangeSignatureProcessor.addReturnType(function, newDeclaration);
    }
  }
}
