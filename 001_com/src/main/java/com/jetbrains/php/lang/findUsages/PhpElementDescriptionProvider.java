/*
 * Describes PHP elements for the platform's usage and refactoring views. In long-name locations
 * any named PHP element is shown by its FQN. In the WITHOUT_PARENT refactoring location, new
 * expressions, strings and number literals get a message carrying their literal text. Variables
 * get no description, and other expressions get a generic expression label.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.ElementDescriptionLocation;
import com.intellij.psi.ElementDescriptionProvider;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringDescriptionLocation;
import com.intellij.usageView.UsageViewLongNameLocation;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import org.jetbrains.annotations.NotNull;

public final class PhpElementDescriptionProvider implements ElementDescriptionProvider {
  @Override
  public String getElementDescription(@NotNull PsiElement element, @NotNull final ElementDescriptionLocation location) {
    // The FQN is used so that same-named elements from different namespaces can be told apart.
    if (location instanceof UsageViewLongNameLocation && element instanceof PhpNamedElement) {
      return ((PhpNamedElement) element).getFQN();
    }
    if (location == RefactoringDescriptionLocation.WITHOUT_PARENT) {
      // `new`, string and number expressions are shown with their own text through the
      // `expression.0` message.
      if (element instanceof NewExpression || element instanceof StringLiteralExpression || (element instanceof PhpExpression && PhpPsiUtil.isOfType(element, PhpElementTypes.NUMBER))) {
        return PhpBundle.message("expression.0", PhpPsiUtil.getLiteralText(element));
      }
      if (element instanceof Variable) {
        // Returning null leaves variables to whatever other description provider the platform
        // consults.
        return null;
      }
      if (element instanceof PhpExpression) {
        return PhpBundle.message("expression");
      }
    }
    // null means this provider gives no description for that element and location.
    return null;
  }
}
