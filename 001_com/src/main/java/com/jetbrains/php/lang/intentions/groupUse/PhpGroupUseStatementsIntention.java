/*
 * Offers and performs merging of imports that share a namespace prefix into one grouped use
 * statement. getPresentation makes the action available only when intentions are allowed here,
 * grouped use is supported, and the caret sits in a non-trait use list without braces. It also
 * requires a convertible name segment and an import scope. invoke recomputes the same elements and
 * derives the prefix from where the caret segment ends. It then deletes every import in scope with
 * the same keyword whose FQN starts with that prefix and puts the grouped statement where a
 * placeholder was inserted before the original list.
 */
package com.jetbrains.php.lang.intentions.groupUse;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpGroupUseElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Intention to convert use statements with common prefix to a group use statement.
 * For example:
 * 
 * {@code
 * use PHPUnit\Framework\TestCase;
 * use PHPUnit\Framework\TestListener;
 * use PHPUnit\Framework\TestResult;
 * use PHPUnit\Framework\TestSuite;
 * }
 * 
 * will be converted to:
 * 
 * {@code use PHPUnit\Framework\{TestCase, TestListener, TestResult, TestSuite};}
 */
public final class PhpGroupUseStatementsIntention extends PhpConvertUseIntentionBase {
  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    if (!PhpWorkaroundUtil.isIntentionAvailable(element)) {
      return null;
    }

    if (!PhpLanguageFeature.GROUPED_USE.isSupported(context.project())) {
      return null;
    }

    PhpUseList useList = PhpUseImpl.getUseList(element);
    // Trait imports inside classes and lists that already contain braces are not offered for
    // grouping.
    if (useList == null || useList.isTraitImport() || PhpPsiUtil.getChildOfType(useList, PhpElementTypes.USE_BRACES) != null) {
      return null;
    }

    PhpUse useToConvert = findNearestUse(element);
    if (useToConvert == null || getElementToConvert(element, useToConvert) == null) {
      return null;
    }

    // A scope is required because invoke collects the imports to merge from it.
    return PhpCodeInsightUtil.findScopeForUseOperator(element) != null ? Presentation.of(getFamilyName()) : null;
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    PhpUseList useList = PhpUseImpl.getUseList(element);
    // These asserts rely on getPresentation having already checked the same conditions for this
    // element.
    assert useList != null;

    // The placeholder is inserted before any deletion, since removing the imports may delete this
    // use list and would leave no anchor for the new statement.
    PsiElement dummy = addDummyBefore(context.project(), useList);
    
    PhpUse useToConvert = findNearestUse(element);
    assert useToConvert != null;

    PsiElement elementToConvert = getElementToConvert(element, useToConvert);
    assert elementToConvert != null;

    PhpReference targetReference = useToConvert.getTargetReference();
    assert targetReference != null;
    String fqn = targetReference.getFQN();
    assert fqn != null;

    PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(element);
    assert scope != null;

    // For simplicity let's work only with current group (with one keyword)
    String keyword = PhpGroupUseElement.getKeyword(useToConvert, useList);

    String name = getName(elementToConvert, targetReference, element.getContainingFile().getFileDocument());

    // For \PHPUnit\Framework\TestCase with the caret on Framework or TestCase, name is TestCase
    // and the prefix is \PHPUnit\Framework\; when name spans the whole FQN, as for use Foo with
    // \Foo, the whole name plus a separator becomes the prefix.
    String newFqn;
    if (PhpLangUtil.equalsNamespaceNames(fqn, PhpLangUtil.toFQN(name))) {
      newFqn = PhpLangUtil.concat(fqn, "\\");
    } else {
      newFqn = fqn.substring(0, fqn.length() - name.length());
    }

    List<PhpGroupUseElement> uses = new ArrayList<>();
    for (PhpUseList currentUseList : PhpCodeInsightUtil.collectImports(scope)) {
      for (PhpUse currentUse : currentUseList.getDeclarations()) {
        // We work only with a current keyword
        if (keyword.equals(PhpGroupUseElement.getKeyword(currentUse, currentUseList))) {
          String currentFqn = currentUse.getFQN();
          // The declaration at the caret matches too; each match keeps its alias and stores only
          // the part after the prefix as its entry name.
          if (currentFqn.startsWith(newFqn)) {
            uses.add(new PhpGroupUseElement(null, currentFqn.substring(newFqn.length()), currentUse.getAliasName()));

            PhpCodeEditUtil.deleteUseOrUseList(currentUse, currentUseList);
          }
        }
      }
    }

    // No matches means nothing was deleted, so removing the placeholder leaves the file as it was.
    if (!uses.isEmpty()) {
      PhpUseList newUseList = PhpPsiElementFactory.createGroupUseStatementWithKeyword(context.project(), keyword, newFqn, uses);

      dummy.replace(newUseList);
    }
    else {
      dummy.delete();
    }
  }

  private static @NotNull
  PsiElement addDummyBefore(@NotNull Project project, @NotNull PhpUseList useList) {
    // The placeholder's content does not matter because invoke always either replaces or deletes
    // it.
    PhpUseList dummy = PhpPsiElementFactory.createUseStatement(project, "\\", null);

    return useList.getParent().addBefore(dummy, useList);
  }

  @Override
  public @Nls @NotNull String getFamilyName() {
    return PhpBundle.message("group.use.statements.by.selected.prefix");
  }
}
