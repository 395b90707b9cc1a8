/*
 * Marks __toString methods whose control flow contains a throw instruction, through a predicate
 * index over functions. accepts is the predicate applied to each function.
 * hasToStringWithExceptionThrow answers the question for a class name: it finds every class with
 * that FQN, collects their __toString methods and asks matches whether each one satisfies this
 * index.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpThrowInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpToStringMethodsWithExceptionThrowIndex extends PhpCustomFunctionPredicateIndex {

  @Override
  public boolean accepts(@NotNull Function function) {
    return function instanceof Method &&
           PhpLangUtil.equalsMethodNames(function.getNameCS(), "__toString") &&
           hasThrowInstruction((Method)function);
  }

  /**
   * The anonymous processor cannot assign a local, so the result lives in a Ref. Returning false
   * at the first throw asks the walk to stop, since one throw is enough.
   */
  private static boolean hasThrowInstruction(Method function) {
    Ref<Boolean> res = new Ref<>(false);
    PhpControlFlowUtil.processFlow(function.getControlFlow(), new PhpInstructionProcessor() {
      @Override
      public boolean processThrowInstruction(PhpThrowInstruction throwInstruction) {
        res.set(true);
        return false;
      }
    });
    return res.get();
  }

  public static boolean hasToStringWithExceptionThrow(final Project project, @NotNull final String classFQN) {
    Set<Method>
      toStringMethods = PhpIndex.getInstance(project)
      .getClassesByFQN(classFQN)
      .stream()
      .map(c -> c.findMethodByName("__toString"))
      .filter(Objects::nonNull)
      .collect(Collectors.toSet());

    // This is true only if at least one __toString was found and every one matches. An unknown
    // FQN, or classes without __toString, give false.
    return !toStringMethods.isEmpty() &&
           ContainerUtil.all(toStringMethods, method -> matches(method, PhpToStringMethodsWithExceptionThrowIndex.class));
  }
}
