/*
 * Quick fix that turns a static PHP method into an instance method. It also rewrites the calls to
 * that method found by the move-member processor. References are gathered from the original PSI
 * before the update starts. Inside the update each call is rewritten on its writable copy, and
 * then the method's modifier is switched to DYNAMIC.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpDynamicAsStaticMethodCallInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpChangeMethodModifiersQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.refactoring.move.member.PhpMoveMemberProcessor;

import java.util.Collection;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpMakeMethodNonStaticQuickFix extends ModCommandQuickFix {
  /**
   * Shared instance: the fix keeps no per-problem state and reads everything from the descriptor.
   */
  static final LocalQuickFix INSTANCE = new PhpMakeMethodNonStaticQuickFix();

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("php.make.method.non.static.quick.fix.family.name");
  }

  public @NotNull ModCommand perform(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Walks up from the highlighted element to its method; without one the fix returns a no-op
    // command.
    Method method = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, Method.class);
    if (method == null) return ModCommand.nop();

    // Only MethodReference results are kept; other kinds of references the processor returns are
    // left unchanged, and the set drops duplicates.
    Collection<MethodReference> references = StreamEx.of(PhpMoveMemberProcessor.findReferences(method))
      .select(MethodReference.class)
      .collect(Collectors.toSet());

    return ModCommand.psiUpdate(method, (writableMethod, updater) -> {
      // Each reference is mapped through the updater so that the edits land on the copy the
      // command tracks, not on the original PSI.
      for (MethodReference reference : ContainerUtil.map(references, updater::getWritable)) {
        PhpDynamicAsStaticMethodCallInspection.MakeCallDynamicQuickFix.doFix(project, reference);
      }
      // The static state is replaced on the writable method only after all calls have been
      // rewritten.
      PhpChangeMethodModifiersQuickFix.changeMethodModifier(writableMethod, writableMethod.getModifier().copy(PhpModifier.State.DYNAMIC));
    });
  }
}
