/*
 * Overrides the parent handler's decision on whether parentheses follow a completed attribute
 * class, answering from the constructor alone.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.elements.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** An attribute class gets parentheses only when its constructor takes arguments (#[Attr] needs none). */
public final class PhpClassConstructorAttributeInsertHandler extends PhpClassConstructorInsertHandler {
  public static final PhpClassConstructorAttributeInsertHandler INSTANCE = new PhpClassConstructorAttributeInsertHandler();

  private PhpClassConstructorAttributeInsertHandler() {
  }

  @Override
  protected boolean shouldInsertParens(@NotNull PsiFile file, @Nullable Function function) {
    // A null function gives false, and so does a constructor with no parameters; a constructor
    // taking one string gives true. The file argument is not read.
    return function != null && !ArrayUtil.isEmpty(function.getParameters());
  }
}
