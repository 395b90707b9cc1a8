/*
 * A mod-command action tied to one PSI element that moves the caret to that element, highlights it
 * with the identifier-under-caret colors and, when a hint message was given, shows it as an info
 * message. The family name is the text passed in, or for a named element a navigation message
 * built from its fully qualified name.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.PsiBasedModCommandAction;
import com.intellij.openapi.editor.colors.EditorColors;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNavigateToElementQuickFix extends PsiBasedModCommandAction<PsiElement> {

  /**
   * Returned as the family name, which is how the action is labelled.
   */
  @IntentionFamilyName
  private final String myText;

  /**
   * Null means perform adds a no-op step instead of an info message.
   */
  @Nullable
  @Nls
  private final String myHintMessage;

  public PhpNavigateToElementQuickFix(@NotNull PsiElement element, @IntentionFamilyName String text, @Nullable @Nls String hintMessage) {
    super(element);
    myText = text;
    myHintMessage = hintMessage;
  }

  public PhpNavigateToElementQuickFix(@NotNull PsiElement element, @IntentionFamilyName String text) {
    this(element, text, null);
  }

  /**
   * The label shows the element's FQN in its presentable form, and no hint is shown.
   */
  public PhpNavigateToElementQuickFix(@NotNull PhpNamedElement element) {
    this(element, PhpBundle.message("navigate.to.meta.declaration", PhpLangUtil.toPresentableFQN(element.getFQN())), null);
  }

  @Override
  public @NotNull @IntentionFamilyName String getFamilyName() {
    return myText;
  }

  @Override
  protected @NotNull ModCommand perform(@NotNull ActionContext context, @NotNull PsiElement element) {
    // Steps run in order: move the caret first, then highlight the same element, then the optional
    // hint.
    return ModCommand.moveTo(element)
      .andThen(ModCommand.highlight(EditorColors.IDENTIFIER_UNDER_CARET_ATTRIBUTES, element))
      .andThen(myHintMessage != null ? ModCommand.info(myHintMessage) : ModCommand.nop());
  }
}
