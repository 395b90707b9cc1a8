package com.jetbrains.php.postfixCompletion;

import com.intellij.codeInsight.template.postfix.templates.PostfixTemplate;
import com.intellij.codeInsight.template.postfix.templates.editable.PostfixTemplateEditor;

import java.awt.BorderLayout;
import java.util.Collections;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings' editor of a user's PHP postfix template: the live template's text (with $EXPR$ for the expression) and
 * whether the template takes the topmost expression.
 */
public class PhpPostfixTemplateEditor implements PostfixTemplateEditor {
  private final PhpPostfixTemplateProvider myProvider;
  private final JTextArea myTemplateText = new JTextArea(5, 40);
  private final JCheckBox myApplyToTopmost = new JCheckBox("Apply to the topmost expression");
  private final JPanel myPanel = new JPanel(new BorderLayout());

  /**
   * The text area fills the panel and the checkbox sits below it.
   */
  public PhpPostfixTemplateEditor(@NotNull PhpPostfixTemplateProvider provider) {
    myProvider = provider;
    myPanel.add(myTemplateText, BorderLayout.CENTER);
    myPanel.add(myApplyToTopmost, BorderLayout.SOUTH);
  }

  /** Shows the template's text and setting; a null template (a new one) starts empty. */
  public void setTemplate(@Nullable PostfixTemplate template) {
    // A template of any other type leaves both fields as they were.
    if (template instanceof PhpEditablePostfixTemplate editable) {
      myTemplateText.setText(editable.getLiveTemplate().getString());
      myApplyToTopmost.setSelected(editable.isUseTopmostExpression());
    }
  }

  @NotNull
  @Override
  public PhpEditablePostfixTemplate createTemplate(@NotNull String templateId, @NotNull String templateName) {
    // The template is built from the fields as they are now, and the provider is handed to it.
    return new PhpEditablePostfixTemplate(templateId, templateName, myTemplateText.getText(), "", Collections.emptySet(),
                                          myApplyToTopmost.isSelected(), myProvider);
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myPanel;
  }

  /**
   * There is nothing to release, because the components belong to the panel.
   */
  @Override
  public void dispose() {
  }
}
