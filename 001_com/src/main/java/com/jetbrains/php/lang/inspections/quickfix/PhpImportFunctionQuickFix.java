/*
 * Import fix for PHP functions, built on the same base flow as the class and constant fixes.
 * getCandidates cuts the reference text at the first "(" and looks up functions by that name in
 * the index. replaceReference builds a function reference from the text of a "use function"
 * statement, and getImportKeyword supplies "function".
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import java.util.Collection;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpImportFunctionQuickFix extends PhpBaseImportQuickFix<Function> {

  /**
   * The same constant serves as the import keyword and as part of the statement text built in
   * replaceReference.
   */
  private static final String KEYWORD = "function";
  public static final PhpImportFunctionQuickFix INSTANCE = new PhpImportFunctionQuickFix();

  public static @Nls String getNameText() {
    return PhpBundle.message("quickfix.import.function.name");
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
    return PhpBundle.message("quickfix.import.function.popup.title");
  }

  @Override
  protected @Nullable String getImportKeyword() {
    return KEYWORD;
  }

  @Override
  protected void replaceReference(@NotNull Project project, @NotNull PhpReference reference, @NotNull String fqn) {
    // For an fqn X, the factory gets "use function " plus the presentable form of X plus ";". The
    // resulting reference replaces the old one.
    final FunctionReference functionReference = PhpPsiElementFactory
      .createFunctionReference(project, "use " + KEYWORD + " " + PhpLangUtil.toPresentableFQN(fqn) + ";");

    reference.replace(functionReference);
  }

  @Override
  public @NotNull Collection<Function> getCandidates(@NotNull Project project, @NotNull PhpReference reference) {
    String text = reference.getText();
    // Drops call arguments: for "foo(1)", the "(" is at index 3, so the name is "foo".
    int i = text.indexOf("(");
    // The check is i > 0, so text with no "(" (index -1) or starting with "(" (index 0) is used
    // whole.
    if (i > 0) {
      text = text.substring(0, i);
    }
    return PhpIndex.getInstance(project).getFunctionsByName(text);
  }
}
