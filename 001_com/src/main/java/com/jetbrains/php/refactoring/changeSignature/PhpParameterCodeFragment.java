/*
 * Provides an editable PHP code fragment whose text is parsed as one function parameter
 * declaration rather than as a full file, for entering parameters in the change-signature UI. The
 * shared file element type supplies PhpParameterCodeFragmentParser as the parser, and the
 * constructor wraps the text in an in-memory file and attaches an optional context element that
 * names in the fragment can resolve against.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.testFramework.LightVirtualFile;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpExpressionCodeFragmentImpl;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterCodeFragment extends PhpExpressionCodeFragmentImpl {
  /**
   * One static element type serves every fragment instance; it differs from the base type only in
   * the parser it creates.
   */
  private static final IFileElementType PARAMETER_CODE_FRAGMENT =
    new PhpElementTypes.PhpCodeFragmentFileElementType("PHP Parameter Code fragment") {
      @SuppressWarnings("deprecation")
      @Override
      protected @NotNull PsiParser createParser(@NotNull Project project) {
        return new PhpParameterCodeFragmentParser(project);
      }
    };

  public PhpParameterCodeFragment(@NotNull Project project, @NonNls final String name, @NotNull final CharSequence text, final @Nullable PsiElement context, final boolean physical) {
    super(project, new LightVirtualFile(name, text), PARAMETER_CODE_FRAGMENT, context, physical);
  }
}
