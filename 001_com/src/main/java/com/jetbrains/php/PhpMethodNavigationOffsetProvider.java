/*
 * Supplies offsets for method up/down navigation in PHP files. A recursive visit collects each
 * visited function and method element in visit order. MethodUpDownUtil then converts that list
 * into the offsets to navigate between.
 */
package com.jetbrains.php;

import com.intellij.codeInsight.navigation.MethodNavigationOffsetProvider;
import com.intellij.codeInsight.navigation.MethodUpDownUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.ArrayList;

public final class PhpMethodNavigationOffsetProvider implements MethodNavigationOffsetProvider {
  @Override
  public int[] getMethodNavigationOffsets(PsiFile file, int caretOffset) {
    // Files that are not PhpFile instances get null instead of an offset array.
    if (file instanceof PhpFile) {
      final ArrayList<PsiElement> array = new ArrayList<>();
      // Standalone functions and class methods go into the same list, so navigation treats them
      // alike.
      file.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpFunction(Function psiElement) {
          array.add(psiElement);
        }

        @Override
        public void visitPhpMethod(Method psiElement) {
          array.add(psiElement);
        }
      });
      return MethodUpDownUtil.offsetsFromElements(array);
    }

    return null;
  }
}
