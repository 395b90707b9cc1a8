/*
 * Counts assignments by variable name over control-flow access instructions. The counts go into
 * two caller-owned sets: a name's first sighting goes into the once set, and a repeat also puts it
 * into the at-least-twice set. When the assigned value is itself a variable, the source name is
 * counted as well. For example, `$a = 1; $b = $a;` adds a and b on the first pass, then a again,
 * so a ends in both sets.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Set;

class PhpRepeatedAssignmentsCollector extends PhpInstructionProcessor {
  private final Set<CharSequence> assignedOnce;
  private final Set<CharSequence> assignedAtLeastTwice;
  private final PhpConditionAlreadyCheckedVisitor visitor;

  PhpRepeatedAssignmentsCollector(PhpConditionAlreadyCheckedVisitor visitor,
                                  Set<CharSequence> assignedOnce,
                                  Set<CharSequence> assignedAtLeastTwice) {
    this.visitor = visitor;
    this.assignedOnce = assignedOnce;
    this.assignedAtLeastTwice = assignedAtLeastTwice;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    // Instructions with no assigned value leave both sets unchanged.
    PsiElement value = ((PhpAccessVariableInstructionImpl)instruction).getAssignedValue();
    if (value != null) {
      CharSequence name = instruction.getVariableName();
      // Set.add returns false when the name is already present, which marks a second or later
      // sighting.
      if (!assignedOnce.add(name)) {
        assignedAtLeastTwice.add(name);
      }
      // The right-hand variable of a plain variable-to-variable assignment counts toward its own
      // name's total.
      if (value instanceof Variable) {
        String assignedName = ((Variable)value).getName();
        if (!assignedOnce.add(assignedName)) {
          assignedAtLeastTwice.add(assignedName);
        }
      }
    }
    return super.processAccessVariableInstruction(instruction);
  }
}
