/*
 * Highlights what an import brings in when the caret is on its use keyword. getTargets yields
 * every declaration of the use list that holds the caret element, and selectTargets accepts all of
 * them without asking. computeUsages marks the keyword, then scans every reference in the scope
 * the import serves and marks each one that matches a declaration by kind and fully qualified
 * name. Marking goes through the base class, so a named element shows only its name.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * On the `use` keyword of an import: marks the keyword and, in the scope the import serves, every reference to a
 * class, function or constant it imports.
 */
public final class PhpHighlightImportedElementsHandler extends PhpHighlightUsagesHandlerBase<PhpUse> {
  private final PsiElement myTarget;

  public PhpHighlightImportedElementsHandler(@NotNull Editor editor, @NotNull PsiFile file, @NotNull PsiElement target) {
    super(editor, file);
    myTarget = target;
  }

  @Override
  public @NotNull List<PhpUse> getTargets() {
    PhpUseList useList = PhpUseImpl.getUseList(myTarget);
    // When there is no enclosing use list, the result is an empty target list, not null.
    return useList == null ? List.of() : Arrays.asList(useList.getDeclarations());
  }

  @Override
  protected void selectTargets(@NotNull List<? extends PhpUse> targets, @NotNull Consumer<? super List<? extends PhpUse>> selectionConsumer) {
    selectionConsumer.consume(targets);
  }

  @Override
  public void computeUsages(@NotNull List<? extends PhpUse> targets) {
    // The keyword is marked before the scope lookup, so it is shown even when no scope is found.
    addOccurrence(myTarget);
    PhpUseList useList = PhpUseImpl.getUseList(myTarget);
    PsiElement scope = useList == null ? null : PhpCodeInsightUtil.findScopeForUseOperator(useList.getParent());
    if (scope == null) return;
    for (PhpReference reference : PsiTreeUtil.findChildrenOfType(scope, PhpReference.class)) {
      // the names inside the import statements themselves are not usages
      if (PsiTreeUtil.getParentOfType(reference, PhpUseList.class) != null) continue;
      for (PhpUse use : targets) {
        // A reference that matches several declarations is added once for each match.
        if (imports(use, reference)) addOccurrence(reference);
      }
    }
  }

  private static boolean imports(PhpUse use, PhpReference reference) {
    // Example: a function import matches a function reference whose FQN differs only in letter
    // case, while a constant import needs exactly the same FQN.
    boolean kind = use.isOfFunction() ? reference instanceof FunctionReference
                                      : use.isOfConst() ? reference instanceof ConstantReference : reference instanceof ClassReference;
    // constant names are case-sensitive, class and function names are not
    return kind && (use.isOfConst() ? use.getFQN().equals(reference.getFQN()) : use.getFQN().equalsIgnoreCase(reference.getFQN()));
  }
}
