/*
 * Entry point for the inline-constant action: inlineElement settles which declaration to inline
 * and passes it, with the reference at the caret, to the abstract invoke. The declaration is the
 * given element when it is already a constant or class constant or when no PHP reference sits at
 * the caret; otherwise the caret reference is resolved, and a popup lets the user pick when it
 * resolves to several declarations. validate gathers the pre-checks to run before changing code,
 * and showErrorHint reports every failure under the refactoring's title.
 */
package com.jetbrains.php.refactoring.inline.constant;

import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.core.CoreBundle;
import com.intellij.ide.util.DefaultPsiElementCellRenderer;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.ProjectScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.refactoring.inline.PhpInlineActionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInlineConstantHandler extends PhpInlineActionHandler {
  private static final String REFACTORING_HELP_ID = null;

  @Override
  public void inlineElement(final Project project, final Editor editor, final PsiElement element) {
    // A null element leaves nothing to inline, so the action ends with the same "cannot extract
    // value" hint used when resolution finds nothing.
    if (element == null) {
      showErrorHint(project, editor, PhpBundle.message("refactoring.inline.constant.cannot.extract.value"));
      return;
    }

    // tryCast gives null when there is no reference at the caret or when it is not a PHP
    // reference, and that null sends control down the direct branch below.
    final PhpReference reference = ObjectUtils.tryCast(TargetElementUtil.findReference(editor), PhpReference.class);
    // The element is used as is when it is already a declaration or when there is no reference to
    // resolve; the reference may be null here and invoke must accept that.
    if (reference == null || element instanceof Constant || element instanceof ClassConstImpl) {
      invoke(project, editor, element, reference);
    }
    else {
      // An empty result ends in an error hint, exactly one result goes straight to invoke, and two
      // or more open the declaration chooser.
      final Collection<? extends PhpNamedElement> elements = reference.resolveGlobal(false);
      if (elements.isEmpty()) {
        showErrorHint(project, editor, PhpBundle.message("refactoring.inline.constant.cannot.extract.value"));
      }
      else if (elements.size() == 1) {
        invoke(project, editor, ContainerUtil.getFirstItem(elements), reference);
      }
      else {
        showDeclarationChooser(project, editor, reference, elements);
      }
    }
  }

  private void showDeclarationChooser(Project project, Editor editor, @Nullable PhpReference reference,
                                      @NotNull Collection<? extends PhpNamedElement> elements) {
    // Every chosen declaration goes through invoke with the original caret reference, so the popup
    // path ends in the same call as the direct paths.
    Consumer<? super PsiElement> callback = constant -> invoke(project, editor, constant, reference);

    JBPopupFactory.getInstance()
      .createPopupChooserBuilder(new ArrayList<>(elements))
      .setTitle(CodeInsightBundle.message("declaration.navigation.title"))
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setRenderer(new DefaultPsiElementCellRenderer())
      .setItemChosenCallback((item) -> {
        // The popup stays open while the PSI can change, so a chosen item that is no longer valid
        // is dropped without any message.
        PhpNamedElement value = (PhpNamedElement)item;
        if (value.isValid()) {
          callback.accept(value);
        }
      })
      .createPopup()
      .showInBestPositionFor(editor);
  }

  /**
   * Runs the refactoring for a resolved declaration; element is never null, and reference is null
   * when the action started without a PHP reference at the caret.
   */
  protected abstract void invoke(Project project, Editor editor, @NotNull PsiElement element, @Nullable PhpReference reference);

  public static void showErrorHint(final Project project, final Editor editor, final @NlsContexts.DialogMessage String text) {
    CommonRefactoringUtil.showErrorHint(project, editor, RefactoringBundle.getCannotRefactorMessage(text), getRefactoringName(),
                                        REFACTORING_HELP_ID);
  }

  /**
   * Checks run in order and stop at the first failure, which shows its hint and returns false: a
   * writable file for the reference (skipped when the reference is null), a non-null value, then
   * at least one usage in the project.
   */
  public static boolean validate(Project project,
                                 Editor editor,
                                 @NotNull PhpNamedElement constant,
                                 @Nullable PsiElement constantValue,
                                 @Nullable PhpReference reference) {
    if (reference != null && !CommonRefactoringUtil.checkReadOnlyStatus(project, reference)) {
      showErrorHint(project, editor, CoreBundle.message("editing.read.only.file.hint"));
      return false;
    }

    if (constantValue == null) {
      showErrorHint(project, editor, PhpBundle.message("refactoring.inline.constant.cannot.extract.value"));
      return false;
    }

    // findFirst is enough because only whether any usage exists matters; a constant with no
    // references in project scope is reported as never used.
    if (ReferencesSearch.search(constant, ProjectScope.getProjectScope(project), false).findFirst() == null) {
      showErrorHint(project, editor, PhpBundle.message("refactoring.inline.constant.is.never.used", constant.getName()));
      return false;
    }
    return true;
  }

  public static @NlsContexts.DialogTitle String getRefactoringName() {
    return PhpBundle.message("refactoring.inline.constant.name");
  }
}
