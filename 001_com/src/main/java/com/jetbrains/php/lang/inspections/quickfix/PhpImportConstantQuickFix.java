/*
 * Import fix for PHP constants. Candidates are the index constants whose name equals the reference
 * text. Imports use the "const" keyword, and replaceReference swaps the reference for a constant
 * reference built from the presentable FQN.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportConstantQuickFix extends PhpBaseImportQuickFix<Constant> {

  /**
   * Returned by getImportKeyword so that the import is written as a constant import rather than a
   * class import.
   */
  private static final String KEYWORD = "const";
  public static final PhpImportConstantQuickFix INSTANCE = new PhpImportConstantQuickFix();

  public static @IntentionFamilyName String getNameText() {
    return PhpBundle.message("quickfix.import.constant.name");
  }

  @Override
  public @NotNull String getFamilyName() {
    return getNameText();
  }

  @Override
  protected @NlsContexts.Command @NotNull String getCommandName() {
    return getNameText();
  }

  @Override
  protected @NotNull String getImportPopupTitle() {
    return PhpBundle.message("quickfix.import.constant.popup.title");
  }

  @Override
  protected @Nullable String getImportKeyword() {
    return KEYWORD;
  }

  @Override
  protected void replaceReference(@NotNull Project project, @NotNull PhpReference reference, @NotNull String fqn) {
    // Converts the FQN to its presentable form before building the reference, matching the class
    // and function fixes.
    final ConstantReference qualifiedConstantReference = PhpPsiElementFactory.createConstantReference(project, PhpLangUtil.toPresentableFQN(
      fqn));

    reference.replace(qualifiedConstantReference);
  }

  @Override
  public @NotNull Collection<Constant> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    // The whole reference text is the lookup key, with no trimming, unlike the class and function
    // fixes.
    return PhpIndex.getInstance(project).getConstantsByName(reference.getText());
  }
}
