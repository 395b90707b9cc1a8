/*
 * Supports renaming PHP methods, with special handling when the rename starts on a class's own
 * constructor. Both substituteElementToRename overloads go through substituteElement. If the caret
 * is on the class name of a `new` expression, the rename moves to the resolved class. A new-style
 * constructor moves it to the class. Otherwise, when a callback is given, a popup offers either
 * converting to __construct or renaming the class, and the result arrives later through the
 * callback. Conflicts are checked only against the class's own methods. Search options use
 * method-specific settings flags.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Pass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.codeStyle.constructor.PhpReplaceOldStyleConstructorWithNewStyleQuickFix;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.rename.statistics.PhpConstructorRenameUsageCollector;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMethodRenameProcessor extends PhpClassMemberRenameProcessor {
  /**
   * These strings are both the popup item labels and the values matched in its chosen-item
   * callback.
   */
  private static final String RENAME_TO___CONSTRUCT = "Rename to __construct";
  private static final String RENAME_CLASS = "Rename class";

  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element.isValid() &&
           element instanceof Method &&
           !(element instanceof PhpDocMethod) &&
           !(element instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement);
  }

  @Override
  @Nullable
  public PsiElement substituteElementToRename(@NotNull PsiElement element, @Nullable Editor editor) {
    // Without an editor there is no caret to inspect, and substituteElement reads the editor for
    // constructors, so the method is renamed as is.
    if (editor == null) {
      return element;
    }
    // A null callback skips the popup branch, so here an old-style constructor that is not under a
    // `new` falls through and is renamed itself.
    return substituteElement(element, editor, null);
  }

  @Override
  public void substituteElementToRename(@NotNull PsiElement element, @NotNull Editor editor, @NotNull Pass<? super PsiElement> renameCallback) {
    // Null means the popup was shown. The callback then runs later, on a class-rename choice or at
    // once in unit test mode, or not at all.
    PsiElement newElement = substituteElement(element, editor, renameCallback);
    if (newElement != null) {
      renameCallback.accept(newElement);
    }
  }

  @Nullable
  private static PsiElement substituteElement(@NotNull PsiElement element, @Nullable Editor editor, @Nullable Consumer<? super PsiElement> renameCallback) {
    Method method = (Method)element;
    PhpClass containingClass = method.getContainingClass();
    // Ordinary methods, and methods of classes without their own constructor, fall through to the
    // unchanged element.
    if (containingClass != null) {
      Method ownConstructor = containingClass.getOwnConstructor();
      if (ownConstructor != null) {
        if (ownConstructor == method) {
          // This is the parent of the leaf at the caret. With the caret inside `Foo` in `new
          // Foo()`, it is the ClassReference.
          PsiElement elementAtCaret = PsiDocumentManager.getInstance(element.getProject())
            .getPsiFile(editor.getDocument())
            .findElementAt(editor.getCaretModel().getOffset())
            .getParent();
          // Caret on the class name of a `new` expression: rename the class it resolves to, if unambiguous.
          if (elementAtCaret instanceof ClassReference && elementAtCaret.getParent() instanceof NewExpression) {
            Collection<? extends PhpNamedElement> classItems =
              ClassReferenceImpl.resolveGlobal(
                (PhpReference)elementAtCaret, ((ClassReference)elementAtCaret).getName(), ((ClassReference)elementAtCaret).getNamespaceName(), true);
            // Zero matches, or more than one (say two classes named Foo), fall back to renaming
            // the constructor itself.
            return classItems.size() == 1 ? (PsiElement)classItems.iterator().next() : element;
          }

          // A new-style constructor is redirected to its class, so the rename applies to the class
          // name.
          if (PhpLangUtil.isNewStyleConstructor(ownConstructor.getName())) {
            return containingClass;
          }

          // Returning null tells the callback overload not to rename now. The popup decides later.
          if (renameCallback != null) {
            showPopup(ownConstructor, containingClass, editor, renameCallback);
            return null;
          }
        }
      }
    }

    return element;
  }

  private static void showPopup(Method ownConstructor, PhpClass containingClass, Editor editor, Consumer<? super PsiElement> renameCallback) {
    // Unit tests get no popup and go straight to the class rename.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      renameCallback.accept(containingClass);
      return;
    }
    // When called from substituteElement this always holds, since new-style constructors returned
    // earlier.
    if (!PhpLangUtil.isNewStyleConstructor(ownConstructor.getName())) {
      JBPopupFactory.getInstance()
        .createPopupChooserBuilder(List.of(RENAME_TO___CONSTRUCT, RENAME_CLASS))
        .setItemChosenCallback(value -> {
          if (RENAME_TO___CONSTRUCT.equals(value)) {
            // Converting the constructor changes the PSI, so it runs in a write command. The
            // rename callback is not called, so no rename follows.
            WriteCommandAction.runWriteCommandAction(ownConstructor.getProject(), () -> {
              PhpConstructorRenameUsageCollector.triggerRenameToConstructor(ownConstructor.getProject());
              new PhpReplaceOldStyleConstructorWithNewStyleQuickFix().fixConstructor(ownConstructor.getProject(), ownConstructor);
            });
          }
          else if (RENAME_CLASS.equals(value)) {
            // Records the usage statistic, then continues the rename with the class as the target.
            PhpConstructorRenameUsageCollector.triggerRenameClass(ownConstructor.getProject());
            renameCallback.accept(containingClass);
          }
        })
        .setTitle(PhpBundle.message("rename.constructor"))
        .setMovable(false)
        .setResizable(false)
        .setRequestFocus(true).createPopup().showInBestPositionFor(editor);
    }
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element, @NotNull String newName, @NotNull MultiMap<PsiElement, String> conflicts) {
    final PhpClass containingClass = ((Method)element).getContainingClass();
    if (containingClass == null) {
      return;
    }

    // Only methods declared in this class are looked up, so a same-named inherited method is not
    // reported.
    final Method conflictedMethod = containingClass.findOwnMethodByName(newName);

    // Skips a match that is the renamed method itself, for example when the name is unchanged.
    if (conflictedMethod != null && conflictedMethod != element) {
      conflicts.putValue(conflictedMethod, PhpBundle.message("conflict.method.with.same.name.already.exists"));
    }
  }

  /**
   * The search flags here and the global-scope pair below are method-specific fields on the shared
   * settings object.
   */
  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_METHOD = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_METHOD = enabled;
  }

  @Override
  protected boolean isSearchInGlobalScope() {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_METHOD;
  }

  @Override
  protected void setSearchInGlobalScope(boolean globalScope) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_GLOBAL_SCOPE_FOR_METHOD = globalScope;
  }
}
