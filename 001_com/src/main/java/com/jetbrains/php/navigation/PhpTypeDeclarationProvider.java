/*
 * Finds the class declarations for the type of a symbol so that type-declaration navigation can
 * jump to them. When an editor is given, a class reference used in a `new` expression is first
 * resolved to its global target. The target's PHP type is then made location-aware, and each type
 * name is looked up in the PHP index.
 */
package com.jetbrains.php.navigation;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.codeInsight.navigation.actions.TypeDeclarationPlaceAwareProvider;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTypeDeclarationProvider implements TypeDeclarationPlaceAwareProvider {
  @Override
  public PsiElement[] getSymbolTypeDeclarations(@NotNull PsiElement symbol) {
    // Passes a null editor and offset -1, so the `new`-expression step below is always skipped on
    // this path.
    return getSymbolTypeDeclarations(symbol, null, -1);
  }

  @Override
  public PsiElement @Nullable [] getSymbolTypeDeclarations(@NotNull PsiElement targetElement,
                                                           Editor editor,
                                                           int offset) {
    if (editor != null) {
      final PsiReference reference = TargetElementUtil.findReference(editor, offset);
      // Applies only when the reference at the caret is a class reference whose parent is a `new`
      // expression, such as the class name in `new Foo()`.
      if (reference instanceof ClassReference && ((ClassReference)reference).getParent() instanceof NewExpression) {
        final Collection<? extends PhpNamedElement> elements =
          ClassReferenceImpl.resolveGlobal((PhpReference)reference, ((ClassReference)reference).getName(),
                                           ((ClassReference)reference).getNamespaceName(), true);
        // The target is replaced only when global resolution yields exactly one element; an empty
        // or ambiguous result keeps the original target.
        targetElement = elements.size() == 1 ? elements.iterator().next() : targetElement;
      }
    }

    if (targetElement instanceof PhpTypedElement) {
      PhpType type = ((PhpTypedElement)targetElement).getType();
      Project project = targetElement.getProject();

      List<PhpClass> all = new ArrayList<>();
      // Each type name can match several classes in the index, so every match from every type is
      // added to one list.
      type.globalLocationAware(targetElement).getTypes().forEach(t -> all.addAll(PhpIndex.getInstance(project).getAnyByFQN(t)));
      // An empty result is reported as null rather than an empty array, as is any target that is
      // not a typed element.
      return all.isEmpty() ? null : all.toArray(PhpClass.EMPTY_ARRAY);
    }

    return null;
  }
}
