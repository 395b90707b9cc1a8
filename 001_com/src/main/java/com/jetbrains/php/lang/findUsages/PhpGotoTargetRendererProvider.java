/*
 * Supplies the row renderer for goto-target popups when the target is a PHP named element, and
 * returns null for anything else. A row shows the containing class name for class members, the FQN
 * for members without a class, or otherwise the plain name. Three spaces and the namespace follow,
 * with its trailing backslash trimmed.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.GotoTargetRendererProvider;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;

public final class PhpGotoTargetRendererProvider implements GotoTargetRendererProvider {
  @Override
  public PsiElementListCellRenderer<?> getRenderer(@NotNull PsiElement element, @NotNull GotoTargetHandler.GotoData gotoData) {
    if (element instanceof PhpNamedElement) {
      // hasDifferentNames decides whether method rows also show the method name after the class.
      return new PhpNamedElementPsiElementListCellRenderer(gotoData.hasDifferentNames());
    }
    return null;
  }

  public static class PhpNamedElementPsiElementListCellRenderer extends PsiElementListCellRenderer<PhpNamedElement> {
    /**
     * When true, method rows are shown as Class.method instead of just Class.
     */
    private final boolean myShowMethodNames;

    public PhpNamedElementPsiElementListCellRenderer(boolean showMethodNames) {
      myShowMethodNames = showMethodNames;
    }

    @Override
    public String getElementText(PhpNamedElement element) {
      StringBuilder sb = new StringBuilder();
      if (element instanceof PhpClassMember) {
        PhpClass aClass = ((PhpClassMember)element).getContainingClass();
        if (aClass != null) {
          sb.append(aClass.getName());
          if (myShowMethodNames && element instanceof Method) {
            // For method save in class User with differing names, the row starts "User.save";
            // otherwise only "User".
            sb.append(".").append(element.getName());
          }
        }
        else {
          sb.append(element.getFQN());
        }
      }
      else {
        sb.append(element.getName());
      }
      // trimEnd removes one trailing backslash. If getNamespaceName returned \App\, the row would
      // end "   \App".
      sb.append("   ").append(StringUtil.trimEnd(element.getNamespaceName(), "\\"));
      return sb.toString();
    }

    @Override
    public String getContainerText(PhpNamedElement element, String name) {
      // No separate container text is shown, since the namespace is already appended to the
      // element text.
      return null;
    }
  }
}
