/*
 * Completes one namespace segment and then prepares for the next one. It records the usage,
 * inserts the qualifier when the lookup object is a String, then appends "\" and reopens
 * completion. No separator is added inside a use statement, on a namespace declaration's own name,
 * or when "\" already follows the caret.
 */
package com.jetbrains.php.completion.insert;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.completion.statistics.PhpCompletionUsageCollector;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpUse;

import org.jetbrains.annotations.NotNull;

public final class PhpNamespaceInsertHandler implements InsertHandler<LookupElement> {
  /**
   * One shared stateless instance; the private constructor prevents other instances.
   */
  private static final PhpNamespaceInsertHandler instance = new PhpNamespaceInsertHandler();

  @Override
  public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement lookupElement) {
    PhpCompletionUsageCollector.triggerInsertNamespace(context.getProject());
    Object qualifier = lookupElement.getObject();
    if (qualifier instanceof String) {
      PhpInsertHandlerUtil.insertQualifier(context, (String)qualifier);
    }
    PsiElement startElement = context.getFile().findElementAt(context.getStartOffset());

    // add namespace separator only if it's not included
    if (startElement != null) {
      if (PhpPsiUtil.getParentOfClass(startElement, false, PhpUse.class) != null) {
        return; // no trailing separator in use statements
      }

      PhpNamespace namespace = PhpPsiUtil.getParentOfClass(startElement, false, PhpNamespace.class);
      // Identity comparison: only the declaration's own name identifier is skipped, not references
      // nested elsewhere in the namespace body.
      if (namespace != null && namespace.getNameIdentifier() == startElement) {
        return; // namespaces are not FQN
      }
    }

    // A "\" already at the caret is reused rather than doubled, and the completion popup reopens
    // only when a separator was actually added.
    if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "\\")) {
      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), "\\");
      PhpCompletionUtil.showCompletion(context);
    }
  }

  public static PhpNamespaceInsertHandler getInstance() {
    return instance;
  }

  private PhpNamespaceInsertHandler() {
  }
}
