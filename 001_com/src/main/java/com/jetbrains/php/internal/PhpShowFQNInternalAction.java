/*
 * For a PHP PSI element, shows a hint with the element's fully qualified name and its
 * implementation class name, or a bundle error message from getErrorHint.
 */
package com.jetbrains.php.internal;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpShowFQNInternalAction extends PhpPsiElementInternalAction<PhpPsiElement> implements DumbAware {

  /**
   * Shown for elements that are neither named elements nor references.
   */
  private static final String DEFAULT_FQN = "<NOT SPECIFIED>";

  public PhpShowFQNInternalAction() {
    super(PhpPsiElement.class);
  }

  @Override
  protected @Nullable String getInformationHint(@NotNull PhpPsiElement element) {
    // The simple class name helps tell apart element kinds that share an FQN; a reference whose
    // FQN is null gives "FQN:  (" followed by the class name and ")", with an empty name.
    return "FQN: " + getFQN(element) + " (" + element.getClass().getSimpleName() + ")";
  }

  @Override
  public @NotNull ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  private static @NotNull String getFQN(@NotNull PhpPsiElement element) {
    // Named elements are checked first, so an element that is both a named element and a reference
    // shows its named-element FQN.
    if (element instanceof PhpNamedElement) {
      return ((PhpNamedElement) element).getFQN();
    } else if (element instanceof PhpReference) {
      return StringUtil.notNullize(((PhpReference) element).getFQN());
    } else {
      return DEFAULT_FQN;
    }
  }

  @Override
  protected @NotNull String getErrorHint() {
    return PhpBundle.message("hint.text.element.doesn.t.have.fqn");
  }
}
