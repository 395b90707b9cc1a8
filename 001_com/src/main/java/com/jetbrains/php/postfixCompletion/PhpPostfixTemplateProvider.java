/*
 * Supplies the PHP postfix templates to the platform. These are a fixed set of built-in templates
 * created once per provider, plus user templates read from and written to settings XML as
 * PhpEditablePostfixTemplate. createEditor, readExternalTemplate and writeExternalTemplate handle
 * only that editable type, so built-in templates are neither edited nor saved. The expand hooks do
 * nothing, and preCheck returns the copied file unchanged.
 */
package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider;
import com.intellij.codeInsight.template.postfix.templates.PostfixTemplatesUtils;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;

import java.util.Collections;
import java.util.Set;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final public class PhpPostfixTemplateProvider implements com.intellij.codeInsight.template.postfix.templates.PostfixTemplateProvider {

  /**
   * Built once per provider and returned as the same set on every call. notnull and not each
   * appear twice, under their default key and under the aliases "nn" and "!".
   */
  private final Set<PostfixTemplate> templates = ContainerUtil.newHashSet(
    new PhpReturnPostfixTemplate(),
    new PhpParenPostfixTemplate(),
    new PhpIfPostfixTemplate(),
    new PhpNotPostfixTemplate(),
    new PhpNotPostfixTemplate("!"),
    new PhpIsNullPostfixTemplate(),
    new PhpIsNotNullPostfixTemplate(),
    new PhpIsNotNullPostfixTemplate("nn"),
    new PhpVarDumpPostfixTemplate(),
    new PhpEchoPostfixTemplate(),
    new PhpForeachPostfixTemplate(),
    new PhpThrowPostfixTemplate(),
    new PhpElsePostfixTemplate(),
    new PhpIssetPostfixTemplate(),
    new PhpIntroduceVarPostfixTemplate()
    );

  @NotNull
  public String getId() {
    return "builtin.php";
  }

  @NotNull
  public Set<PostfixTemplate> getTemplates() {
    return templates;
  }

  public boolean isTerminalSymbol(final char currentChar) {
    // Besides the usual dot, a typed ! also ends a template key, which is what lets the "!"
    // negation alias trigger.
    return currentChar == '.' || currentChar == '!';
  }

  public void preExpand(@NotNull PsiFile file, @NotNull Editor editor) {
  }

  public void afterExpand(@NotNull PsiFile file, @NotNull Editor editor) {
  }

  @NotNull
  public PsiFile preCheck(@NotNull PsiFile copyFile, @NotNull Editor realEditor, int currentOffset) {
    // The copy needs no preparation, so it is returned as is.
    return copyFile;
  }

  @Override
  @Nullable
  public PostfixTemplateEditor createEditor(@Nullable PostfixTemplate templateToEdit) {
    // A null template means a new one is being created. A non-null template of another type, such
    // as a built-in one, gets no editor.
    if (templateToEdit != null && !(templateToEdit instanceof PhpEditablePostfixTemplate)) return null;

    final PhpPostfixTemplateEditor editor = new PhpPostfixTemplateEditor(this);
    editor.setTemplate(templateToEdit);
    return editor;
  }

  @Override
  public PhpEditablePostfixTemplate readExternalTemplate(@NotNull String id, @NotNull String name, @NotNull Element template) {
    final TemplateImpl liveTemplate = PostfixTemplatesUtils.readExternalLiveTemplate(template, this);
    // A stored entry whose live template cannot be read yields null instead of a template.
    if (liveTemplate == null) return null;
    final boolean useTopmostExpression = PostfixTemplatesUtils.readExternalTopmostAttribute(template);
    // Loaded templates get an empty example and no expression conditions, so only the topmost flag
    // limits which expressions they apply to.
    return new PhpEditablePostfixTemplate(id, name, liveTemplate, "", Collections.emptySet(), useTopmostExpression, this);
  }

  @Override
  public void writeExternalTemplate(@NotNull PostfixTemplate template, @NotNull Element parentElement) {
    // Templates of any other type are not written.
    if (template instanceof PhpEditablePostfixTemplate) {
      PostfixTemplatesUtils.writeExternalTemplate(template, parentElement);
    }
  }

  @Nullable
  @Override
  public String getPresentableName() {
    // The display name is looked up in the PHP message bundle.
    return PhpBundle.message("postfix.template.provider.display.name");
  }
}
