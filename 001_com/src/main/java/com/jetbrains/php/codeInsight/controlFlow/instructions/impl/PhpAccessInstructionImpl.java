/*
 * Common base for control-flow access instructions, storing the PSI anchor that was accessed and
 * its Access kind. Subclasses add the name they track and their own process dispatch.
 * isReadOrReadRefAccessLocalAware narrows a read-or-read-by-reference access by checking whether
 * any locally resolved callee takes the anchor by reference.
 */
package com.jetbrains.php.codeInsight.controlFlow.instructions.impl;

import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpAccessInstructionImpl extends PhpLinearInstructionImpl implements PhpAccessInstruction {
  @NotNull final PhpPsiElement myAnchor;
  @NotNull final Access myAccess;

  public PhpAccessInstructionImpl(@NotNull PhpPsiElement anchor, @NotNull Access access) {
    super(anchor);
    myAnchor = anchor;
    myAccess = access;
  }

  @Override
  @NotNull
  public PhpPsiElement getAnchor() {
    return myAnchor;
  }

  @Override
  @NotNull
  public Access getAccess() {
    return myAccess;
  }

  @Override
  public boolean isReadOrReadRefAccessLocalAware() {
    // Only ReadOrReadRefAccess can answer true; every other access kind returns false.
    if (myAccess instanceof PhpAccessInstruction.ReadOrReadRefAccess) {
      // Finds the function call enclosing the anchor, if any.
      FunctionReference functionReference = PhpPsiUtil.getParentOfClass(myAnchor, FunctionReference.class);
      if (functionReference != null) {
        List<Function> resolvedFunctions = PhpCodeInsightUtil.localResolveFunctions(functionReference).toList();
        // With no locally resolved callee there is no declaration to inspect, so the access keeps
        // its read-or-ref meaning.
        if (resolvedFunctions.isEmpty()) {
          return true;
        }
        else {
          // True when at least one resolved callee passes the anchor by reference; if all take it
          // by value the result is false.
          return ContainerUtil.exists(resolvedFunctions, function -> PhpCodeInsightUtil.isPassByRef(function, myAnchor));
        }
      }
      // An anchor outside any function call keeps its read-or-ref meaning.
      return true;
    }
    else {
      return false;
    }
  }
}
