package com.jetbrains.php.lang.inspections.codeSmell;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Base of the inspections that judge a class's private methods by all their calls: a private method can only be
 * called from its own class, so the calls in the class body are all there are. For each class the subclass picks the
 * candidate methods, gathers a value for each call (keyed as it likes) and reports from the values of all calls.
 */
public abstract class PhpPrivateMethodsUsagesProcessInspectionBase<K, V> extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpClass(PhpClass clazz) {
        // a trait's private methods are called from the classes that use it
        if (clazz.isTrait()) return;
        // Only private, non-abstract methods that the subclass accepts become candidates.
        List<Method> candidates = new ArrayList<>();
        for (Method method : clazz.getOwnMethods()) {
          if (method.getAccess().isPrivate() && !method.isAbstract() && isMethodSuitable(method)) candidates.add(method);
        }
        // A class with no candidates is left before any map is built or any reference is resolved.
        if (candidates.isEmpty()) return;
        // The subclass may seed entries here, before any call is recorded.
        MultiMap<K, V> values = createInitialMap(clazz, candidates);
        // Every method reference in the class body is resolved, nested ones included.
        for (MethodReference reference : PsiTreeUtil.findChildrenOfType(clazz, MethodReference.class)) {
          PsiElement resolved = reference.resolve();
          // A call that does not resolve, or resolves to a method outside the candidate list, adds
          // nothing.
          if (resolved instanceof Method method && candidates.contains(method)) {
            putValuesFromPrivateMethodCalls(values, reference, method, Arrays.asList(reference.getParameters()));
          }
        }
        // Runs even when no call resolved to a candidate, so a method that is never called still
        // reaches the subclass, with no values from calls.
        processAllValuesFromMethodCalls(values, candidates, holder);
      }
    };
  }

  /** Whether the private method is one the inspection judges. */
  protected abstract boolean isMethodSuitable(Method method);

  /** The map the values of the class's calls are gathered in. */
  protected abstract MultiMap<K, V> createInitialMap(PhpClass clazz, Collection<Method> candidatePrivateMethods);

  /** Records what one call of a candidate method (with its arguments) tells. */
  protected abstract void putValuesFromPrivateMethodCalls(MultiMap<K, V> values, @NotNull com.jetbrains.php.lang.psi.elements.PhpReference reference,
                                                          Method resolvedMethod, List<PsiElement> arguments);

  /** Reports from the values of all the calls in the class. */
  protected abstract void processAllValuesFromMethodCalls(MultiMap<K, V> values, Collection<Method> candidateMethods,
                                                          @NotNull ProblemsHolder holder);
}
