/*
 * Lets safe delete handle PHP classes, functions, fields and constants. The refactoring checks
 * handlesElement, searches usages of the element alone across project scope, adds a class's own
 * methods and fields to the deletion, then calls prepareForDeletion on each element to remove its
 * source together with attached PHPDoc, comments or separators. The search options are read from
 * and written to the global refactoring settings, so they are shared by every safe delete run
 * rather than kept per element.
 */
package com.jetbrains.php.refactoring.safeDelete;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.refactoring.RefactoringSettings;
import com.intellij.refactoring.safeDelete.NonCodeUsageSearchInfo;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessor;
import com.intellij.refactoring.safeDelete.SafeDeleteProcessorDelegate;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.refactoring.PhpMoveClassMemberBase;
import com.jetbrains.php.refactoring.extract.extractInterface.PhpExtractInterfaceProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSafeDeleteProcessorDelegate implements SafeDeleteProcessorDelegate {
  @Override
  public boolean handlesElement(final @Nullable PsiElement element) {
    // An element that passes one of the four type checks is still rejected when it is a
    // PhpDocMethod or PhpDocProperty.
    return (element instanceof PhpClass || element instanceof Function || element instanceof Field || element instanceof Constant) &&
           !(element instanceof PhpDocMethod) &&
           !(element instanceof PhpDocProperty);
  }

  @Override
  public @Nullable NonCodeUsageSearchInfo findUsages(final @NotNull PsiElement element, final PsiElement @NotNull [] allElementsToDelete, final @NotNull List<? super UsageInfo> result) {
    // Usages are collected into result from project scope only, and allElementsToDelete is passed
    // along so that references lying inside other elements being deleted can be told apart.
    SafeDeleteProcessor.findGenericElementUsages(element, result, allElementsToDelete, GlobalSearchScope.projectScope(element.getProject()));

    // The default inside-deleted condition treats non-code usages that fall within any element
    // being deleted as harmless.
    return new NonCodeUsageSearchInfo(SafeDeleteProcessor.getDefaultInsideDeletedCondition(allElementsToDelete), element);
  }

  @Override
  public Collection<? extends PsiElement> getElementsToSearch(final @NotNull PsiElement element,
                                                              final @NotNull Collection<? extends PsiElement> allElementsToDelete) {
    // Only the element itself is searched, whatever else is in the deletion set.
    return Collections.singletonList(element);
  }

  @Override
  public void prepareForDeletion(final @NotNull PsiElement element) throws IncorrectOperationException {
    // Each branch removes text in its own way: for a class only its comment, a member with
    // removeMembers, a function with its PHPDoc, a constant with its separator. Because the
    // PhpClassMember check comes before the Function check, an element that is both is removed as
    // a member.
    if (element instanceof PhpClass) {
      PhpExtractInterfaceProcessor.deleteComment((PhpNamedElement) element);
    } else if (element instanceof PhpClassMember) {
      PhpMoveClassMemberBase.removeMembers(Collections.singletonList((PhpClassMember) element), true);
    } else if (element instanceof Function) {
      PhpMoveClassMemberBase.removeFunctionWithPhpDoc((Function) element);
    } else if (element instanceof Constant) {
      // The comma is passed as the separator, so a constant in a comma-separated declaration can
      // be removed together with the comma next to it.
      PhpCodeEditUtil.removeStatementWithDelivery(element, PhpTokenTypes.opCOMMA);
    }
  }

  @Override
  public @Nullable Collection<PsiElement> getAdditionalElementsToDelete(final @NotNull PsiElement element,
                                                                        final @NotNull Collection<? extends PsiElement> allElementsToDelete,
                                                                        final boolean askUser) {
    // Deleting a class also schedules its own methods and fields, not inherited ones, so their
    // usages are searched and reported too; every other element adds nothing, signalled by null.
    if (element instanceof PhpClass) {
      Collection<PsiElement> members = new ArrayList<>();
      ContainerUtil.addAll(members, ((PhpClass) element).getOwnMethods());
      ContainerUtil.addAll(members, ((PhpClass) element).getOwnFields());
      return members;
    }
    return null;
  }

  @Override
  public Collection<String> findConflicts(final @NotNull PsiElement element, final PsiElement @NotNull [] allElementsToDelete) {
    // Returning null reports no conflicts for any element.
    return null;
  }

  @Override
  public UsageInfo[] preprocessUsages(final @NotNull Project project, final UsageInfo @NotNull [] usages) {
    // Usages pass through unchanged.
    return usages;
  }

  @Override
  public boolean isToSearchInComments(final PsiElement element) {
    // The element is ignored and the shared setting is read, so the choice applies to every
    // element in every safe delete.
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS;
  }

  @Override
  public boolean isToSearchForTextOccurrences(final PsiElement element) {
    return RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA;
  }

  @Override
  public void setToSearchInComments(final PsiElement element, final boolean enabled) {
    // Changing the option here changes it for all later safe delete runs, not only for this
    // element.
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_COMMENTS = enabled;
  }

  @Override
  public void setToSearchForTextOccurrences(final PsiElement element, final boolean enabled) {
    RefactoringSettings.getInstance().SAFE_DELETE_SEARCH_IN_NON_JAVA = enabled;
  }
}
