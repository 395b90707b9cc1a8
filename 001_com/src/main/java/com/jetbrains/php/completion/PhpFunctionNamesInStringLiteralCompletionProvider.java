/*
 * Completes callable names inside PHP string literals that serve as callbacks. When the reference
 * at the caret is a static-method callback, only static methods of the class named in the string
 * are offered. When it is a plain function callback, it offers matching sub-namespaces, indexed
 * functions filtered by the typed namespace, and static methods from the whole project. Any other
 * reference yields nothing. Prefix patching, namespace parsing and filtering are shared with the
 * string-literal class completion provider, and PhpCompletionContributor.accessibleStaticMember
 * judges every static method against the usage context computed up front.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider;
import com.jetbrains.php.completion.insert.PhpNamedElementInStringLiteralInsertHandler;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpStaticMethodCallbackReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionNamesInStringLiteralCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    PsiElement position = parameters.getPosition();
    // The reference is looked up by offset in the file, so it is whichever reference covers the
    // caret inside the literal, not necessarily one owned by the position element.
    final PsiReference reference = position.getContainingFile().findReferenceAt(parameters.getOffset());

    UsageContext usageContext = PhpCompletionContributor.getContext(parameters);
    // Static-method callbacks return early, because the namespace, function and project-wide
    // method lookups below don't apply to them.
    if (reference instanceof PhpStaticMethodCallbackReference) {
      addStaticMethodsByClassReference(result, position, usageContext, reference);
      return;
    }

    if (!(reference instanceof PhpCallbackReferenceBase.PhpFunctionCallbackReference)) return;

    // The result set is replaced before the prefix is read, so every later step uses the patched
    // matcher.
    result = PhpStringLiteralClassesCompletionProvider.patchPrefixMatcher(result, position);

    String prefixWithoutEscaping = PhpStringLiteralClassesCompletionProvider.getPrefixWithoutEscaping(position.getParent(),
                                                                                                      result.getPrefixMatcher());
    // The namespace part of the typed prefix decides which functions pass the filter and which
    // sub-namespaces are suggested. The global-namespace flag is computed once, outside the loop.
    String namespace = PhpStringLiteralClassesCompletionProvider.getNamespace(prefixWithoutEscaping);
    final boolean globalNamespace = PhpLangUtil.isGlobalNamespaceFQN(namespace);

    Project project = position.getProject();
    PhpIndex phpIndex = PhpIndex.getInstance(project);

    PhpStringLiteralClassesCompletionProvider.addMatchedSubNamespaces(result.getPrefixMatcher(), namespace, result, phpIndex);

    // Every name from getAllFunctionNames(null) is visited, and each function found under it is
    // filtered separately. Work therefore grows with the number of indexed functions, not with the
    // prefix.
    for (String name : phpIndex.getAllFunctionNames(null)) {
      for (Function callableFunction : phpIndex.getFunctionsByName(name)) {

        if (!PhpStringLiteralClassesCompletionProvider.filterElement(namespace, globalNamespace, callableFunction)) continue;
        PhpStringLiteralClassesCompletionProvider
          .addElement(result.getPrefixMatcher(), namespace, result, globalNamespace, callableFunction);
      }
    }
    // Static methods are added whatever namespace was typed, since addStaticMethods ignores the
    // prefix and leaves filtering to the result set's matcher.
    addStaticMethods(usageContext, result, project);
  }

  public static void addStaticMethods(@NotNull UsageContext usageContext,
                                      @NotNull CompletionResultSet result,
                                      @NotNull Project project) {
    StubIndex stubIndex = StubIndex.getInstance();
    // Walks every key of the method stub index over GlobalSearchScope.allScope, adding each method
    // that accessibleStaticMember accepts. An empty list is passed where the class-based path
    // passes the class's own methods.
    for (String methodName : stubIndex.getAllKeys(PhpMethodIndex.KEY, project)) {
      stubIndex.processElements(
        PhpMethodIndex.KEY,
        methodName,
        project,
        GlobalSearchScope.allScope(project),
        Method.class,
        it -> {
          // Each item here gets the string-literal insert handler, unlike the class-based path,
          // which uses a plain PhpLookupElement.
          if (PhpCompletionContributor.accessibleStaticMember(usageContext, it, Collections.emptyList())) {
            result.addElement(new PhpClassStaticMemberLookupElement(it, PhpNamedElementInStringLiteralInsertHandler.getInstance()));
          }
          // Returning true keeps the index processing going for the remaining methods under this
          // name.
          return true;
        }
      );
    }
  }

  private static void addStaticMethodsByClassReference(@NotNull CompletionResultSet result,
                                                       @NotNull PsiElement position,
                                                       @NotNull UsageContext context,
                                                       @NotNull PsiReference reference) {
    PhpCallbackFunctionUtil.PhpStaticCallback callback =
      PhpCallbackFunctionUtil.createStaticCallback((StringLiteralExpression)reference.getElement());
    // If the literal can't be read as a static callback there is no class name to resolve, so
    // nothing is offered.
    if (callback == null) return;

    // Several classes may resolve from the same name, and methods from each of them are offered.
    Collection<PhpClass> classes =
      PhpCallbackReferenceBase.PhpClassCallbackReference.resolveClassByName(callback.myClassName, true, position);

    for (PhpClass phpClass : classes) {
      // Only methods declared in the class itself are considered, and that same list is handed to
      // the accessibility check.
      List<Method> methods = Arrays.asList(phpClass.getOwnMethods());
      for (Method method : methods) {
        if (PhpCompletionContributor.accessibleStaticMember(context, method, methods)) {
          result.addElement(new PhpLookupElement(method));
        }
      }
    }
  }
}
