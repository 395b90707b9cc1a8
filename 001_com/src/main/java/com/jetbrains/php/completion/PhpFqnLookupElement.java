/*
 * Completion item for a PHP named element that can be matched by its normal lookup string or by
 * its fully qualified name with every backslash removed. On insertion it may record a statistics
 * event, then hands over to the parent's insert handling. createClassElement builds a second item
 * for the same element that completes to the ::class form. That item appends "class" to both its
 * lookup text and its bare name. At insert time it puts "::" in front of that suffix and commits
 * the document before the inherited handling runs.
 */
package com.jetbrains.php.completion;

import com.google.common.collect.ImmutableSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.statistics.PhpCompletionUsageCollector;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFqnLookupElement extends PhpLookupElement {

  /**
   * Built once in the constructor from myFQN, so typing FooBarBaz can match \Foo\Bar\Baz.
   */
  private final String myBareFqn;

  public PhpFqnLookupElement(@NotNull PhpNamedElement namedElement) {
    super(namedElement);
    myBareFqn = myFQN.replaceAll("\\\\", ""); // FQN with all backslashes removed
  }

  @Override
  public Set<String> getAllLookupStrings() {
    // Both strings take part in prefix matching, and ImmutableSet.of collapses them into one entry
    // if they happen to be equal.
    return ImmutableSet.of(getLookupString(), getBareFqn());
  }

  protected String getBareFqn() {
    return myBareFqn;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    // The usage check runs only when FQCN completion is enabled, and insertion itself proceeds
    // either way.
    if (PhpVariantsUtil.fqcnCompletionEnabled()) {
      triggerFqcnUsage(context);
    }
    super.handleInsert(context);
  }

  @NotNull
  @Override
  public PhpLookupElement createClassElement() {
    final PhpNamedElement element = getNamedElement();
    // Without a backing element there is nothing to build a ::class variant from, so the item
    // itself is returned.
    if (element == null) return this;

    PhpFqnLookupElement result = new PhpFqnLookupElement(element) {
      @NotNull
      @Override
      public String getLookupString() {
        return super.getLookupString() + "class";
      }

      @Override
      protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
        super.doRender(presentation, myPhpType, deprecated);
        presentation.setItemText(presentation.getItemText() + "::class");
      }

      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        // The lookup text ends in "class", so inserting "::" five characters before the tail turns
        // Barclass into Bar::class. The commit keeps the PSI in step with the document for the
        // handler that follows.
        context.getDocument().insertString(context.getTailOffset() - "class".length(), "::");
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
        super.handleInsert(context);
      }

      @Override
      protected String getBareFqn() {
        return super.getBareFqn() + "class";
      }

      @Override
      protected void updatePresentation(PhpNamedElement myNamedElement) {
        super.updatePresentation(myNamedElement);
        icon = PhpIcons.CONSTANT;
      }
    };
    // These are set after construction, so they replace whatever class flag and handler the parent
    // constructor left.
    result.myIsClassElement = true;
    result.handler = PhpReferenceInsertHandler.getInstance();

    return result;
  }

  private void triggerFqcnUsage(@NotNull InsertionContext context) {
    PsiElement place = context.getFile().findElementAt(context.getStartOffset());
    ClassReference classReference = (ClassReference)PhpPsiUtil
      .getParentByCondition(place, false, ClassReference.INSTANCEOF, Statement.INSTANCEOF);
    // The event is counted only for a class reference with no namespace qualifier typed before the
    // name. The upward search stops at the enclosing statement.
    if (classReference == null || !classReference.getImmediateNamespaceName().isEmpty()) {
      return;
    }

    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(classReference);
    // The event fires only when the name created for the use-statement scope is still fully
    // qualified.
    if (scope != null && PhpLangUtil.isFqn(PhpCodeInsightUtil.createQualifiedName(scope, myFQN))) {
      PhpCompletionUsageCollector.triggerInsertFqcn(getProject());
    }
  }
}
