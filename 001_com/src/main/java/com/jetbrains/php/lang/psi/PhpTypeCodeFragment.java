package com.jetbrains.php.lang.psi;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A code fragment holding a type declaration as it is written after a function's ":" (such as "?int|Foo"),
 * in the context of an element whose names it uses.
 */
public class PhpTypeCodeFragment extends PhpExpressionCodeFragmentImpl {
  public PhpTypeCodeFragment(@NotNull Project project, @NonNls String name, @NotNull CharSequence text, @Nullable PsiElement context,
                             boolean isPhysical) {
    // TYPE_CODE_FRAGMENT makes the text parse as a type declaration rather than as an expression.
    super(project, name, text, PhpElementTypes.TYPE_CODE_FRAGMENT, context, isPhysical);
  }

  /** The declared type; the text must be one type declaration and nothing else. */
  public @NotNull PhpType getType() throws PhpTypeSyntaxException {
    // Only a direct child counts as the declaration.
    PhpReturnType declaration = PsiTreeUtil.getChildOfType(this, PhpReturnType.class);
    // Fails when there is no declaration, a parse error anywhere, or non-blank text right after
    // it; only that first sibling's text is checked.
    if (declaration == null || PsiTreeUtil.findChildOfType(this, PsiErrorElement.class) != null ||
        declaration.getNextSibling() != null && !declaration.getNextSibling().getText().isBlank()) {
      throw new PhpTypeSyntaxException(getText());
    }
    return declaration.getType();
  }

  /** The fragment's text is not a type declaration. */
  public static class PhpTypeSyntaxException extends Exception {
    public PhpTypeSyntaxException(String text) {
      // The message carries the whole fragment text.
      super("Not a type declaration: " + text);
    }
  }
}
