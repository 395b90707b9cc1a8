/*
 * Quick fix that gives a PHP catch clause that has no variable a new one, based on the name "ex",
 * placed after the clause's last exception type. applyFix only acts when the element is a Catch.
 * createUniqVariable picks a name that is not already declared around the catch and inserts the
 * variable. applyFix then makes sure whitespace separates the variable from the type.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.google.common.collect.Iterables;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class PhpIntroduceCatchVariableQuickFix extends PsiUpdateModCommandQuickFix {

  /**
   * Shared instance; the class has no fields, so one object serves every use.
   */
  public static final LocalQuickFix INSTANCE = new PhpIntroduceCatchVariableQuickFix();

  @Override
  @IntentionFamilyName
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("introduce.variable.fix");
  }

  @Override
  protected void applyFix(@NotNull Project project,
                          @NotNull PsiElement psiElement,
                          @NotNull ModPsiUpdater updater) {
    final Catch element = ObjectUtils.tryCast(psiElement, Catch.class);
    if (element == null) return;
    // Iterables.getLast throws on an empty list, so the catch must name at least one exception
    // type; in a multi-type catch such as (A | B) the variable goes after B.
    final ClassReference lastType = Iterables.getLast(element.getExceptionTypes());
    final PsiElement newVar = createUniqVariable(element, lastType);

    // Without a separating space the text would read "Exception$ex", so a whitespace element is
    // added unless the inserted variable already follows whitespace.
    if (newVar.getPrevSibling() instanceof PsiWhiteSpace) return;
    element.addBefore(PhpPsiElementFactory.createWhiteSpace(project), newVar);
  }

  private static PsiElement createUniqVariable(final Catch element,
                                               final ClassReference lastType) {
    // Names of the declarations visible from the catch, so the new variable does not clash with an
    // existing one.
    final Set<String> occupiedNames = VariableImpl.collectDeclarations(element, true, null)
      .stream()
      .map(PhpNamedElement::getName)
      .collect(Collectors.toSet());
    // The list is an ArrayList so it can be changed; whatever name sits at index 0 after
    // PhpNameUtil.unique runs against occupiedNames becomes the variable.
    final List<String> names = new ArrayList<>(List.of("ex"));
    PhpNameUtil.unique(names, occupiedNames);
    return element.addAfter(PhpPsiElementFactory.createVariable(element.getProject(), names.get(0), true),
                            lastType);
  }
}
