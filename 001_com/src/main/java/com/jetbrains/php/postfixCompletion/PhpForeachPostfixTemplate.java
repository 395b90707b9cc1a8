/*
 * Expands the "fe" postfix template into a foreach loop over the topmost expression, with an
 * editable variable for each loop value.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.openapi.project.DumbAware;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.liveTemplates.macro.PhpVar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpForeachPostfixTemplate extends PhpStringBasedPostfixTemplate implements DumbAware {

  public PhpForeachPostfixTemplate() {
    super("fe", "foreach(expr as $it)", PhpPostfixUtils.selectorTopmost());
  }

  @Nullable
  @Override
  public String getTemplateString(@NotNull PsiElement element) {
    // $name$ is the loop variable defined in setVariables, and $END$ leaves the caret on its own
    // line inside the loop body.
    return "foreach ($expr$ as $name$) {\n$END$\n}";
  }

  @Override
  public void setVariables(@NotNull Template template, @NotNull PsiElement element) {
    // The same PhpVar macro node serves as both expression and default value. The final true makes
    // the template always stop on this variable for editing.
    final MacroCallNode name = new MacroCallNode(new PhpVar());
    template.addVariable("name", name, name, true);
  }
}
