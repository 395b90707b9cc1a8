/*
 * Supplies PHP expression types for the IDE's expression-type hint. getExpressionsAt gathers the
 * candidate expressions around the caret, skipping array indexes, assignments and logical or
 * comparison binary expressions. The basic hint shows the type resolved against the project. The
 * advanced hint lists each local type part beside its resolved form. In internal application mode,
 * each computation first clears the project's PHP caches so the shown type is computed afresh.
 */
package com.jetbrains.php.actions;

import com.intellij.lang.ExpressionTypeProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpCaches;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public final class PhpExpressionTypeProvider extends ExpressionTypeProvider<PhpTypedElement> {
  @Override
  public @NotNull String getInformationHint(@NotNull PhpTypedElement element) {
    String type = computeTypeWithoutCaches(element).toStringResolved();
    // An empty resolved type falls back to the localized "empty.type" text. Otherwise XML entities
    // are escaped, so a type text containing characters such as < or & shows as text.
    return StringUtil.isEmpty(type) ? PhpBundle.message("empty.type") : StringUtil.escapeXmlEntities(type);
  }

  private static @NotNull PhpType computeTypeWithoutCaches(@NotNull PhpTypedElement element) {
    // The local type is taken first and then resolved globally in the element's project.
    return computeLocalTypeWithoutCaches(element).global(element.getProject());
  }

  private static @NotNull PhpType computeLocalTypeWithoutCaches(@NotNull PhpTypedElement element) {
    if (ApplicationManager.getApplication().isInternal()) {
      // in internal mode, drop the caches so the type is computed afresh
      PhpCaches.getInstance(element.getProject()).clearCaches(false);
    }
    return element.getType();
  }

  @Override
  public @NotNull List<PhpTypedElement> getExpressionsAt(@NotNull PsiElement elementAt) {
    // Walks from elementAt up through its ancestors, so inner expressions come before the
    // expressions that enclose them.
    return SyntaxTraverser.psiApi()
      .parents(elementAt)
      .filter(PhpExpression.class)
      .filter(Conditions.not(PhpExpressionTypeProvider::isTrivialExpression))
      .map(PhpTypedElement.class::cast)
      .toList();
  }

  @Override
  public boolean hasAdvancedInformation() {
    return true;
  }

  @Override
  public @NotNull String getAdvancedInformationHint(@NotNull PhpTypedElement element) {
    // map2Set collapses duplicate lines. Each line pairs a raw type part with its resolution, in
    // the form "part -> resolved", and the lines are joined with newlines.
    return getPresentation(
      ContainerUtil.map2Set(
        computeLocalTypeWithoutCaches(element).getTypesWithParametrisedParts(),
        t -> t + " -> " + PhpType.global(element.getProject(), t).toStringResolved()
      )
    );
  }

  @NotNull
  @NlsSafe
  private static String getPresentation(Set<@NlsSafe String> types) {
    return StringUtil.join(types, "\n");
  }

  private static boolean isTrivialExpression(@NotNull PhpTypedElement e) {
    // These kinds are dropped from the candidate list in getExpressionsAt.
    if (e instanceof ArrayIndex || e instanceof AssignmentExpression) {
      return true;
    }
    if (e instanceof BinaryExpression) {
      IElementType type = ((BinaryExpression)e).getOperationType();
      // Only logical and comparison operators count as trivial; other binary expressions such as
      // arithmetic stay selectable.
      return PhpTokenTypes.tsLOGICAL_OPS.contains(type) || PhpTokenTypes.tsCOMPARE_OPS.contains(type);
    }
    return false;
  }

  @Override
  public @NotNull @Nls(capitalization = Nls.Capitalization.Sentence) String getErrorHint() {
    return PhpBundle.message("no.expression.found");
  }
}
