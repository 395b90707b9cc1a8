/*
 * Inserts a completed class reference as a constructor call. getFunction finds the constructor for
 * a class, or for a use alias that resolves to a class. The base handler then uses that
 * constructor together with shouldInsertParens to decide whether to add parentheses. Alias
 * replacement is requested here, after the base insertion, and the base-class hook for it is
 * switched off.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpClassConstructorInsertHandler extends PhpFunctionInsertHandler {
  /**
   * One shared stateless instance, returned by getInstance.
   */
  private static final PhpClassConstructorInsertHandler instance = new PhpClassConstructorInsertHandler();

  public static PhpClassConstructorInsertHandler getInstance() {
    return instance;
  }

  @Override
  protected @Nullable Function getFunction(Editor editor, PhpNamedElement element) {
    PhpClass phpClass = null;

    if (element instanceof PhpClass) {
      phpClass = (PhpClass)element;
    }
    else if (element instanceof PhpUse) {
      PhpReference reference = ((PhpUse)element).getTargetReference();
      if (reference != null) {
        // resolveGlobal can yield several targets; any one class among them is used, and targets
        // that are not classes are ignored.
        phpClass = StreamEx.of(reference.resolveGlobal(false)).select(PhpClass.class).findAny().orElse(null);
      }
    }

    if (phpClass != null) {
      // A constructor declared in the class itself takes priority; otherwise the handler falls
      // back to getConstructor.
      Method ownConstructor = phpClass.getOwnConstructor();
      return ownConstructor != null ? ownConstructor : phpClass.getConstructor();
    }

    return null;
  }

  @Override
  protected boolean shouldInsertParens(@NotNull PsiFile file, @Nullable Function function) {
    // Settings are read for this file. Example: with the option set to 2, a constructor that takes
    // no parameters, or no constructor at all, gets no parens.
    PhpCodeStyleSettings settings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);

    // PLACE_PARENS_FOR_CONSTRUCTOR == 2 -> parens only when the constructor has parameters; any other value -> always parens
    return settings.PLACE_PARENS_FOR_CONSTRUCTOR != 2 ||
           (function != null && !ArrayUtil.isEmpty(function.getParameters()));
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    super.handleInsert(context, lookupElement);
    // The hook below returns false, and the replacement is requested here instead, once the base
    // insertion has finished.
    tryToReplaceReferenceWithAlias(context, lookupElement, false);
  }

  @Override
  protected boolean shouldTryToReplaceReferenceWithAliasAfterInsertion() {
    return false;
  }
}
