/*
 * Supplies the editor action that generates getter methods for fields of a PHP class. Both the
 * availability check and the work go to one anonymous handler built on
 * PhpGenerateFieldAccessorHandlerBase. That handler calls back into the overrides here:
 * isSelectable gives the per-field rule, createAccessors builds the getter data for a chosen
 * field, and the two contains flags report that only getters are produced.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.codeInsight.actions.CodeInsightAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpGenerateGettersAction extends CodeInsightAction {

  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    @Override
    protected PhpAccessorMethodData[] createAccessors(PhpClass selectedClass, PsiElement field) {
      // The false argument is passed to createGetters as is, and the cast requires the element
      // handed in to be a Field.
      return new PhpAccessorsGenerator(selectedClass, (Field) field).createGetters(false);
    }

    @Override
    protected boolean isSelectable(PhpClass aClass, Field field) {
      // A field qualifies only when the generator finds no existing getter for it, so any field
      // that already has one is excluded.
      return new PhpAccessorsGenerator(aClass, field).findGetters().length == 0;
    }

    @Override
    protected @Nls String getErrorMessage() {
      return PhpBundle.message("no.private.fields.to.generate.getters.for");
    }

    @Override
    protected boolean containsSetters() {
      return false;
    }

    @Override
    protected boolean containsGetters() {
      return true;
    }
  };

  @Override
  protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    return myHandler.isValidFor(editor, psiFile);
  }

  @Override
  protected @NotNull CodeInsightActionHandler getHandler() {
    return myHandler;
  }
}
