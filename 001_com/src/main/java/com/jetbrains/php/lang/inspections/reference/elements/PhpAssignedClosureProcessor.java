/*
 * Watches variable writes in a function's control flow and finds those whose enclosing assignment
 * puts a closure on its right-hand side. For each one it passes the closure's Function node and
 * the assignment to the owning visitor's attachClosure. The visitor and RefManagerImpl given to
 * the constructor are used for every attach call.
 */
package com.jetbrains.php.lang.inspections.reference.elements;

import com.intellij.codeInspection.reference.RefManagerImpl;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

/**
 * Control-flow processor that finds closures assigned to variables and attaches them through the
 * owning PhpAddReferencesVisitor.
 */
class PhpAssignedClosureProcessor extends PhpInstructionProcessor {
  /**
   * Passed unchanged to attachClosure so the visitor can create or look up ref elements.
   */
  final RefManagerImpl refManager;
  final PhpAddReferencesVisitor owner;

  PhpAssignedClosureProcessor(final PhpAddReferencesVisitor owner, RefManagerImpl refManager) {
    this.owner = owner;
    this.refManager = refManager;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (instruction.getAccess().isWrite() || instruction.getAccess().isWriteRef()) {
      // The anchor may sit deep inside the left-hand side, so the nearest enclosing assignment is
      // searched upward. A write with no enclosing assignment, such as a foreach variable,
      // attaches nothing.
      final AssignmentExpression expression = PhpPsiUtil.getParentOfClass(instruction.getAnchor(), AssignmentExpression.class);
      if (expression != null) {
        final PhpPsiElement rhe = expression.getValue();
        // Only a CLOSURE node on the right counts; an assigned variable holding a closure does
        // not.
        if (PhpPsiUtil.isOfType(rhe, PhpElementTypes.CLOSURE)) {
          owner
            .attachClosure(refManager, PhpPsiUtil.getChildByCondition(rhe, Function.INSTANCEOF), expression);
        }
      }

      // Any write access ends with false, whether or not a closure was attached; reads and other
      // accesses return true.
      return false;
    }

    return true;
  }
}
