/*
 * Offers completion inside a PHPUnit @depends doc tag. After a doc reference followed by a static
 * modifier, it completes members of the referenced class. Otherwise, inside a doc comment of a
 * test class, it proposes that class's own methods except the documented one, those already
 * listed, and non-test methods. A first invocation ends there with a shortcut hint, while a
 * repeated one also adds classes and functions.
 */
package com.jetbrains.php.completion.phpunit;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.DumbAware;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.completion.PhpCompletionContributor;
import com.jetbrains.php.completion.PhpLookupElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocDependsTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpUnitDependsCompletionContributor extends CompletionContributor implements DumbAware {

  public PhpUnitDependsCompletionContributor() {
    // The pattern matches a leaf whose grandparent is a PhpDocDependsTag, so the provider runs
    // only for text typed inside such a tag.
    extend(CompletionType.BASIC, PlatformPatterns.psiElement().withSuperParent(2, PhpDocDependsTag.class), new PhpDependsCompletionProvider());
  }

  private static class PhpDependsCompletionProvider extends CompletionProvider<CompletionParameters> {

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context,
                                  @NotNull CompletionResultSet result) {
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Member completion for the referenced class returns here, so it is never mixed with the
      // method list below.
      if (PhpCompletionContributor.afterPhpDocRefAndStaticModifier(position, parent)) {
        PhpCompletionContributor.collectMembersOfClassByDocRef(parameters, result, position, parent, false);

        return;
      }

      PhpClass containingClass = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
      if (containingClass == null || !PhpUnitUtil.isTestClass(containingClass)) {
        return;
      }

      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(position, PhpDocComment.class);
      if (docComment == null) {
        return;
      }

      // Takes the text of the first child of each @depends tag in this comment and compares it
      // with method names exactly, so "@depends testA" hides testA.
      Set<String> dependencies =
        StreamEx.of(docComment.getTagElementsByName("@depends"))
          .map(PhpPsiElement::getFirstPsiChild)
          .nonNull()
          .map(PsiElement::getText)
          .toSet();
      // The first non-whitespace element after the comment is the documented method; tryCast gives
      // null for anything else, and then the filter lets every own method through.
      Method method = ObjectUtils.tryCast(PhpPsiUtil.getNextSiblingIgnoreWhitespace(docComment, true), Method.class);
      StreamEx.of(containingClass.getOwnMethods())
        .filter(
          m -> method == null ||
               (m != method &&
                !dependencies.contains(m.getName()) &&
                PhpUnitUtil.isTestMethod(containingClass, m)))
        .map(PhpLookupElement::new)
        .forEach(result::addElement);
      // With an invocation count of 0 or 1, other contributors are stopped and the shortcut is
      // advertised. A second call skips this and also offers classes and functions.
      if (parameters.getInvocationCount() <= 1) {
        result.stopHere();
        result.addLookupAdvertisement(
          PhpBundle.message("completion.press.again.to.see.more.variants", KeymapUtil.getFirstKeyboardShortcutText("CodeCompletion")));
        return;
      }
      PhpCompletionContributor.addClassesAndFunctions(parameters, context, result);
    }
  }
}
