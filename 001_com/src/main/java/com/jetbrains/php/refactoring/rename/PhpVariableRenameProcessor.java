/*
 * Customizes renaming of PHP variables. It accepts only Variable elements and builds a rename
 * dialog that can limit the rename to one scope. It reports a conflict when a declaration of the
 * variable already uses the new name, and keeps the comment and text-search switches in
 * PhpRefactoringSettings. The dialog captures the caret variable and the scope found for it as
 * smart pointers before it opens, and offers a checkbox when that scope exists. doAction saves the
 * checkbox into the settings, and createRenameProcessor reads that setting back.
 */
package com.jetbrains.php.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.refactoring.rename.RenameDialog;
import com.intellij.refactoring.rename.RenameProcessor;
import com.intellij.refactoring.rename.RenamePsiElementProcessor;
import com.intellij.ui.NonFocusableCheckBox;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.refactoring.PhpRefactoringSettings;
import com.jetbrains.php.refactoring.rename.inplace.PhpVariableInplaceRenamer;

import java.awt.GridBagConstraints;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpVariableRenameProcessor extends RenamePsiElementProcessor {
  @Override
  public boolean canProcessElement(@NotNull PsiElement element) {
    return element instanceof Variable;
  }

  @NotNull
  @Override
  public RenameDialog createRenameDialog(@NotNull final Project project,
                                         @NotNull PsiElement element,
                                         @Nullable PsiElement nameSuggestionContext,
                                         @Nullable final Editor editor) {
    // The caret element is looked up only when an editor is given. The Variable enclosing it is
    // the one a scope-limited rename acts on, which may differ from element.
    PsiElement atCaret = editor != null ? element.getContainingFile().findElementAt(editor.getCaretModel().getOffset()) : null;
    Variable referenceVariable = PhpPsiUtil.getParentOfClass(atCaret, false, Variable.class);
    // Smart pointers let the dialog reach the variable and scope again if the PSI is reparsed
    // while it is open; both pointers are released in dispose.
    final SmartPsiElementPointer<Variable> variableAtPtr = referenceVariable != null ? SmartPointerManager.createPointer(referenceVariable) : null;
    @Nullable final PsiElement closestScope =
      PhpVariableInplaceRenamer.findNearestScopeWithDefiningVariable(PhpPsiUtil.getParentOfClass(referenceVariable, false, Variable.class));
    final SmartPsiElementPointer<PsiElement> closestScopePtr = closestScope != null ? SmartPointerManager.createPointer(closestScope) : null;
    return new RenameDialog(project, element, nameSuggestionContext, editor) {
      // Created only when the scope checkbox is shown; it stays null otherwise.
      private JCheckBox myCbSearchInNearestScope;

      @Override
      protected void dispose() {
        // Removing the pointers before super.dispose means the manager no longer tracks them once
        // the dialog closes.
        SmartPointerManager instance = SmartPointerManager.getInstance(project);
        if (variableAtPtr != null) {
          instance.removePointer(variableAtPtr);
        }
        if (closestScopePtr != null) {
          instance.removePointer(closestScopePtr);
        }
        super.dispose();
      }

      @Override
      protected void createCheckboxes(JPanel panel, GridBagConstraints gbConstraints) {
        super.createCheckboxes(panel, gbConstraints);

        // The checkbox appears only if the scope still resolves, and it starts unchecked, so each
        // dialog saves false unless the user ticks it.
        if (closestScopePtr != null && closestScopePtr.getElement() != null) {
          myCbSearchInNearestScope = new NonFocusableCheckBox(PhpBundle.message("checkbox.rename.only.nearest.scope"));
          myCbSearchInNearestScope.setSelected(false);
          panel.add(myCbSearchInNearestScope, gbConstraints);
        }
      }

      @Override
      protected void doAction() {
        // Same condition as createCheckboxes. The choice is stored in the shared settings before
        // super.doAction, so the value createRenameProcessor reads reflects this dialog.
        if (closestScopePtr != null && closestScopePtr.getElement() != null) {
          PhpRefactoringSettings.getInstance().RENAME_SEARCH_VARIABLE_IN_CLOSEST_SCOPE = myCbSearchInNearestScope.isSelected();
        }

        super.doAction();
      }

      @Override
      protected RenameProcessor createRenameProcessor(@NotNull String newName) {
        // Strips one leading "$", so "$total" and "total" give the same new name; "$$x" becomes
        // "$x".
        newName = StringUtil.trimStart(newName, "$");
        final Variable variableAt = variableAtPtr != null ? variableAtPtr.getElement() : null;
        final PsiElement closestScope = closestScopePtr != null ? closestScopePtr.getElement() : null;
        // The scoped path needs the saved setting and both pointers still resolving; otherwise the
        // default processor renames element with no scope filter.
        if (PhpRefactoringSettings.getInstance().RENAME_SEARCH_VARIABLE_IN_CLOSEST_SCOPE && variableAt != null && closestScope != null) {
          // This processor renames the caret variable rather than element, keeping the dialog's
          // refactoring scope and search options.
          return new RenameProcessor(getProject(), variableAt, newName, getRefactoringScope(), isSearchInComments(), isSearchInNonJavaFiles()) {
            @NotNull
            @Override
            public UsageInfo @NotNull [] findUsages() {
              return filterUsagesInNearestScope(super.findUsages());
            }

            private UsageInfo[] filterUsagesInNearestScope(UsageInfo[] usages) {
              // Keeps usages whose element lies inside closestScope, the scope itself included,
              // and drops usages with no element; usages outside the scope keep the old name.
              return ContainerUtil.filter(usages, usage -> {
                PsiElement e = usage.getElement();
                return e != null && PsiTreeUtil.isAncestor(closestScope, e, false);
              }).toArray(UsageInfo.EMPTY_ARRAY);
            }
          };
        }

        return super.createRenameProcessor(newName);
      }
    };
  }

  @Override
  public void findExistingNameConflicts(@NotNull PsiElement element,
                                        @NotNull String newName,
                                        @NotNull MultiMap<PsiElement, String> conflicts) {
    // The first declaration whose name equals newName exactly (case-sensitive) adds one conflict
    // and the loop stops, so at most one conflict is reported.
    Set<? extends PhpNamedElement> declarations = VariableImpl.collectDeclarations(element, true, null);
    for (PhpNamedElement declaration : declarations) {
      if (newName.equals(declaration.getName())) {
        conflicts.putValue(declaration, PhpBundle.message("conflict.variable.with.same.name.already.exists"));
        break;
      }
    }
  }

  /**
   * These search switches are shared by every variable rename: read here and written by the
   * setters below.
   */
  @Override
  public boolean isToSearchForTextOccurrences(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_VARIABLE;
  }

  @Override
  public boolean isToSearchInComments(@NotNull PsiElement element) {
    return PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE;
  }

  @Override
  public void setToSearchForTextOccurrences(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_NON_CODE_FOR_VARIABLE = enabled;
  }

  @Override
  public void setToSearchInComments(@NotNull PsiElement element, boolean enabled) {
    PhpRefactoringSettings.getInstance().RENAME_SEARCH_IN_COMMENTS_FOR_VARIABLE = enabled;
  }
}
