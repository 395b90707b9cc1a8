/*
 * Extends the class-and-method chooser so that an empty class field switches validation to a
 * function lookup. validateMethodText then checks the method field's text as a function FQN in the
 * PHP index and reports a not-found message on the method field.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ValidationInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The class-with-method chooser where the class may be left empty: the method field then names a function, which must exist.
 */
public class ClassWithMethodOrFunctionChooserForm extends PhpClassWithMethodChooserForm {
  public ClassWithMethodOrFunctionChooserForm(Project project, Disposable parent) {
    super(project, parent);
  }

  /** Both fields get the width. */
  public void setPreferedFormWidth(int width) {
    setPreferedClassFieldWidth(width);
    setPreferedMethodFieldWidth(width);
  }

  public @NotNull JComponent getClassTextField() {
    return myClassTextField;
  }

  @Override
  protected @Nullable ValidationInfo validateMethodText(PhpIndex phpIndex) {
    // A non-empty class FQN keeps the inherited class-and-method check. Only an empty class field
    // reaches the function lookup below.
    if (!getClassFqn().isEmpty()) return super.validateMethodText(phpIndex);
    String functionName = getMethodText();
    if (phpIndex.getFunctionsByFQN(PhpLangUtil.toFQN(functionName)).isEmpty()) {
      return new ValidationInfo(PhpBundle.message("debug.php.method.breakpoint.function.not.found", functionName), myMethodTextField);
    }
    // Null tells the caller the entry is valid.
    return null;
  }
}
