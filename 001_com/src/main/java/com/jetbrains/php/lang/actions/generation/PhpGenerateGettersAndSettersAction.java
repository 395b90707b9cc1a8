/*
 * Supplies the editor action that generates both a getter and a setter for fields of a PHP class,
 * built the same way as the getters-only action. One anonymous PhpGenerateFieldAccessorHandlerBase
 * instance serves as both the availability check and the handler. Its overrides decide which
 * fields qualify, build the accessor data for a chosen field, and report through the two contains
 * flags that getters and setters are both produced.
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

/**
 * @see PhpGenerateGettersAction
 */
public class PhpGenerateGettersAndSettersAction extends CodeInsightAction {

  private final PhpGenerateFieldAccessorHandlerBase myHandler = new PhpGenerateFieldAccessorHandlerBase() {
    @Override
    protected PhpAccessorMethodData[] createAccessors(PhpClass selectedClass, PsiElement field) {
      // The setter style follows isFluentSetters() from the base handler, and the cast requires
      // the element to be a Field.
      return new PhpAccessorsGenerator(selectedClass, (Field) field).createAccessors(isFluentSetters(), false);
    }

    @Override
    protected boolean isSelectable(PhpClass aClass, Field field) {
      // Readonly fields are rejected outright, before any generator is built or any lookup is
      // done.
      if (field.isReadonly()) {
        return false;
      }
      PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(aClass, field);
      // The field qualifies only when neither a getter nor a setter exists yet, so one existing
      // accessor of either kind excludes it.
      return accessorsGenerator.findGetters().length == 0 && accessorsGenerator.findSetters().length == 0;
    }

    @Override
    protected @Nls String getErrorMessage() {
      return PhpBundle.message("no.private.fields.to.generate.both.getters.and.setters.for");
    }

    @Override
    protected boolean containsSetters() {
      return true;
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
