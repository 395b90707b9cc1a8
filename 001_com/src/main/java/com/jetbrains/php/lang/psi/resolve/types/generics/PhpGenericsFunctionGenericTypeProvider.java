/*
 * Supplies generic template substitution for standalone PHP functions by plugging
 * function-specific lookups into the shared base provider. A function has no containing class, so
 * its substitutions come only from its own doc comment and the first type of its doc type.
 * complete resolves the functions named in a signature expression and collects their template
 * infos. It then fills the expression's parametrized parts into each info and joins the results
 * into one type.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public final class PhpGenericsFunctionGenericTypeProvider
    extends PhpGenericsBaseExtendedWithGenericTypeProvider<Function> {

  @Override
  public char getKey() {
    return PhpTypeSignatureKey.FUNCTION.getKey();
  }

  @Override
  protected Class<Function> getElementClass() {
    return Function.class;
  }

  @Override
  protected PhpClass getContainingClass(Function element) {
    // Returning null tells the base provider that there is no class context, so a function's
    // templates can only come from its own doc comment.
    return null;
  }

  @Override
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(Function m,
                                                                          Collection<Function> visited,
                                                                          boolean global) {
    // A function already in visited returns null instead of being processed again, which stops
    // recursion through mutually referring functions.
    if (!visited.add(m)) return null;
    // Only the first doc type is passed as the type to substitute into; any further types in the
    // doc type are not used here.
    return getSubstitutedTemplateInfo(m, m.getDocComment(),
                                      ContainerUtil.getFirstItem(m.getDocType().getTypes()));
  }

  @Override
  protected Collection<String> getDeclaredTypes(Function m) {
    return m.getDocType().getTypesWithParametrisedParts();
  }

  @Override
  public @Nullable PhpType complete(Project project, String expression,
                                    int phpIndexSignatureMaxDepth) {
    List<String> parameters = PhpType.getParametrizedParts(expression);
    // When the expression has no parametrized parts there is nothing to substitute, so the empty
    // type is returned without querying the index.
    if (parameters.isEmpty()) {
      return PhpType.EMPTY;
    }
    // Each resolved function contributes its template infos, which are filled with the
    // expression's parameters. Infos that substituteTemplateType cannot fill come back null and
    // are dropped by nonNull. The remaining types are added into one PhpType, and partial results
    // are combined with PhpType::or.
    return resolveTargetMembers(project, expression, PhpIndex.getInstance(project),
                                Collections.emptyMap(), phpIndexSignatureMaxDepth).flatMap(m ->
                                                                                             getSubstitutedTemplateInfo(
                                                                                               m,
                                                                                               true).stream())
      .map(
        r -> substituteTemplateType(r, parameters))
      .nonNull()
      .reduce(new PhpType(), PhpType::add, PhpType::or);
  }
}
