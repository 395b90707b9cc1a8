/*
 * Reports name clashes when a PHPDoc template parameter is renamed. It gathers the template-name
 * elements declared in the same doc comment as the parameter. Each one whose text equals the new
 * name is flagged with a conflict message.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.psi.PsiElement;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsBaseExtendedWithGenericTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.generics.PhpGenericsTemplatesCustomDocTagValueStubProvider;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public final class PhpTemplateRenameProcessor extends RenamePsiElementProcessor {

  @Override
  public boolean canProcessElement(final @NotNull PsiElement element) {
    return element instanceof PhpDocTemplateParameter;
  }

  @Override
  public void findExistingNameConflicts(final @NotNull PsiElement element, final @NotNull String newName,
                                        final @NotNull MultiMap<PsiElement, String> conflicts) {
    // Only the parameter's own doc comment is searched, so identical template names in other
    // comments never count as clashes.
    final PhpDocComment doc = ((PhpDocTemplateParameter)element).getDocComment();
    final Stream<PsiElement> templates =
      PhpGenericsTemplatesCustomDocTagValueStubProvider.getTypeNamesPsi(doc, PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames());

    // String.equals makes the match exact and case-sensitive. Renaming to "t" does not clash with
    // an existing "T".
    templates
      .filter(t -> t.getText().equals(newName))
      .forEach(
        t -> conflicts.putValue(t, PhpBundle.message("conflict.template.parameter.with.same.name.already.exists")));
  }
}
