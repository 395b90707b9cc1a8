/*
 * Completes member names inside PHP string literals used as callbacks. Array callbacks are handled
 * first: in the first slot it offers class names, and in the second it offers methods of the
 * resolved class plus those of the class from PhpClassHierarchyUtils.getObject. Otherwise it takes
 * the reference at the caret. For member-callback or PHPUnit data-provider attribute references,
 * it offers methods of the resolved classes, or their static non-constant fields. Lookup elements
 * carry no insert handler.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.PhpCallbackFunctionUtil;
import com.jetbrains.php.lang.PhpCallbackReferenceBase;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.PhpUnitDataProviderAttributeReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpUndefinedCallbackInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;

import java.util.Collection;
import java.util.List;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public class PhpClassAndMethodNamesInStringLiteralCompletionProvider extends CompletionProvider<CompletionParameters> {

  @Override
  protected void addCompletions(@NotNull CompletionParameters parameters,
                                @NotNull ProcessingContext context,
                                @NotNull CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();

    // A true result ends completion here. A false result falls through to the reference lookup,
    // even when object methods were already added.
    if (addCompletionForArrayMemberReference(parameters, result)) {
      return;
    }

    // The reference is searched in the containing file at the completion offset.
    PsiReference ref = position.getContainingFile().findReferenceAt(parameters.getOffset());
    if (ref instanceof PhpCallbackReferenceBase.PhpClassMemberCallbackReference
        || ref instanceof PhpUnitDataProviderAttributeReferenceContributor.PhpDataProviderReferenceProvider.PhpUnitAttributeClassReference) {
      // Both accepted reference kinds are handled through their common base type.
      PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase memberReference =
        (PhpCallbackReferenceBase.PhpClassMemberCallbackReferenceBase)ref;
      final Collection<PhpClass> classes = memberReference.resolveClassReference();
      // Passing false keeps every method, static or not, because of the filter in
      // addMethodsLookupElements.
      if (memberReference.isMethod()) {
        for (PhpClass aClass : classes) {
          addMethodsLookupElements(position.getProject(), aClass.getFQN(), false, result);
        }
        addObjectMethods(position, false, result);
      }
      else {
        for (PhpClass aClass : classes) {
          for (Field field : aClass.getFields()) {
            // Keeps static properties only; class constants and instance fields are left out.
            if (field.getModifier().isStatic() && !field.isConstant()) {
              result.addElement(createLookupElementWithoutHandler(field));
            }
          }
        }
      }
    }
  }

  /**
   * The list is empty when getObject returns null, so nothing is added then.
   */
  private static void addObjectMethods(PsiElement position, boolean allowNotStatic, @NotNull CompletionResultSet result) {
    addMethodsLookupElements(ContainerUtil.createMaybeSingletonList(PhpClassHierarchyUtils.getObject(position.getProject())), allowNotStatic,
                             result);
  }

  /**
   * Returns true only when it has fully handled completion for an array callback.
   */
  private static boolean addCompletionForArrayMemberReference(@NotNull CompletionParameters parameters, @NotNull CompletionResultSet result) {
    final PsiElement position = parameters.getPosition();

    ArrayCreationExpression container = PhpPsiUtil.getParentOfClass(position, false, ArrayCreationExpression.class);
    // Only arrays with no key => value entries are treated as callbacks.
    if (container != null && !container.getHashElements().iterator().hasNext()) {
      // Takes the first PSI child of at most three entries; three are enough to tell when there
      // are more than two.
      final List<PsiElement> values =
        ContainerUtil.map(ArrayCreationExpressionImpl.children(container).limit(3), p -> p.getFirstPsiChild());
      // For example, ['Foo', 'bar', 'x'] gives three values and is not treated as a callback.
      if (values.isEmpty() || values.size() > 2) return false;

      // The first entry must be a reference unless the array is passed to a callable parameter.
      if (!(values.get(0) instanceof PhpReference) && !isCallableParameter(container)) return false;

      // With the caret inside the first entry, the string names a class, so class names are
      // offered.
      if (PsiTreeUtil.isAncestor(values.get(0), position, true)) {
        PhpCompletionContributor.PhpStringLiteralClassesCompletionProvider.addCompletions(parameters, result);
        return true;
      }
      else {
        // The cast yields null when the array is not a member callback, and then no class is
        // found.
        PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder callback =
          ObjectUtils
            .tryCast(PhpCallbackFunctionUtil.createCallback(container), PhpCallbackFunctionUtil.PhpMemberCallbackInfoHolder.class);
        PsiElement element = callback != null ? callback.getClassElement() : null;
        String classFqn = element != null ? PhpUndefinedCallbackInspection.checkClassReference(element) : null;
        // For ['Foo', '<caret>'] the class is a string literal, so allowNotStatic is true and only
        // static methods of Foo and the object class are offered.
        boolean allowNotStatic = element instanceof StringLiteralExpression;

        // Object methods are added even when the class is unresolved. The method then returns
        // false, so the reference branch may add more.
        addObjectMethods(position, allowNotStatic, result);
        if (classFqn != null) {
          // The checked class name is converted to an FQN before the index lookup.
          addMethodsLookupElements(position.getProject(), PhpLangUtil.toFQN(classFqn), allowNotStatic, result);
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isCallableParameter(ArrayCreationExpression arrayCreationExpression) {
    // Finds the parameter that receives this array as an argument, if any.
    final Parameter parameter = PhpWorkaroundUtil.getFunctionParameter(arrayCreationExpression);
    if (parameter != null && PhpUndefinedCallbackInspection.isCallableParameter(parameter, arrayCreationExpression, false)) return true;
    return false;
  }

  private static void addMethodsLookupElements(Project project,
                                               String classFqn,
                                               boolean allowNotStatic,
                                               @NotNull CompletionResultSet result) {
    addMethodsLookupElements(PhpIndex.getInstance(project).getClassesByFQN(classFqn), allowNotStatic, result);
  }

  private static void addMethodsLookupElements(Collection<PhpClass> classes,
                                               boolean allowNotStatic,
                                               @NotNull CompletionResultSet result) {
    // Methods of every class are flattened into one stream. When allowNotStatic is true only
    // static methods pass; when it is false all methods pass.
    StreamEx.of(classes)
      .flatMap(each -> each.getMethods().stream())
      .filter(method -> method.isStatic() || !allowNotStatic)
      .map(PhpClassAndMethodNamesInStringLiteralCompletionProvider::createLookupElementWithoutHandler)
      .forEach(result::addElement);
  }

  /**
   * Clears the handler field so selecting the element runs no insert handler.
   */
  public static @NotNull PhpLookupElement createLookupElementWithoutHandler(PhpClassMember method) {
    PhpLookupElement element = new PhpLookupElement(method);
    element.handler = null;
    return element;
  }
}
