/*
 * Infers a variable's declared type from PHPDoc while its processor walks control-flow
 * instructions. It takes the type from a matching `@var`-style doc declaration or from the doc
 * type of a matching assignment, and stops there. `scopeContainsDocType` answers a cheaper
 * question: whether any variable with a given name has such a declaration in the enclosing scope.
 * It caches the set of such names on the scope holder.
 */
package com.jetbrains.php.codeInsight.typeInference;

import com.intellij.openapi.util.Key;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.util.containers.CollectionFactory;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpVariableDocDeclarationInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpVariableDocDeclaredTypeAnalyzerProcessor extends PhpTypeAnalyzerProcessor {

  /**
   * Keys the per-scope-holder cache of variable names that carry a doc declaration or a documented
   * assignment.
   */
  private static final Key<CachedValue<Set<CharSequence>>> KEY = Key.create("php.doc.variable.declaration");
  @NotNull
  private final String myVariableName;
  @NotNull
  private final Variable myVariable;
  /**
   * Computed once in the constructor, so the check below does not re-query the PSI for each
   * instruction.
   */
  private final boolean myIsWriteAccess;

  public PhpVariableDocDeclaredTypeAnalyzerProcessor(@NotNull Variable variable) {
    myVariableName = variable.getName();
    myVariable = variable;
    myIsWriteAccess = myVariable.isWriteAccess(false);
  }

  @Override
  public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
    if (myVariableName.contentEquals(instruction.getVariableName())) {
      setType(instruction.getPhpDocVariable().getType());
      return false;
    }

    return true;
  }

  @Override
  public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
    if (myVariableName.contentEquals(instruction.getVariableName())) {
      // Only assignments count here. The cast assumes every access instruction reaching this
      // processor is the impl class.
      if (((PhpAccessVariableInstructionImpl) instruction).getAssignedValue() != null) {
        PhpPsiElement anchor = instruction.getAnchor();
        // When the target variable is itself being written, its own assignment is skipped over,
        // and any other assignment to the name stops processing without setting a type.
        if (myIsWriteAccess) {
          return anchor == myVariable;
        } else {
          // For a read, the nearest assignment decides: its doc type is used if the anchor is
          // named, and processing stops either way.
          if (anchor instanceof PhpNamedElement) {
            setType(((PhpNamedElement) anchor).getDocType());
          }
          return false;
        }
      }
    }
    // Reads, and writes without an assigned value, fall through to the base handling.
    return super.processAccessVariableInstruction(instruction);
  }

  public boolean scopeContainsDocType(@NotNull PhpPsiElement anchor, @NotNull CharSequence name) {
    PhpScopeHolder holder = PhpPsiUtil.getScopeHolder(anchor);
    // Without a scope holder there is no control flow to scan.
    if (holder == null) {
      return false;
    }

    // The set is computed once per holder and reused until the holder changes, since the holder is
    // the only dependency.
    Set<CharSequence> variableNamesWithDocDeclarations =
      CachedValuesManager.getCachedValue(holder, KEY,
                                         () -> CachedValueProvider.Result
                                           .create(getVariableNamesWithDocDeclaration(holder), holder));
    return variableNamesWithDocDeclarations.contains(name);
  }

  @NotNull
  private static Set<CharSequence> getVariableNamesWithDocDeclaration(PhpScopeHolder holder) {
    PhpControlFlow flow = holder.getControlFlow();
    // The `true` argument makes the set compare names case-sensitively.
    Set<CharSequence> variableNamesWithDocDeclarations = CollectionFactory.createCharSequenceSet(true);
    PhpControlFlowUtil.processFlow(flow, new PhpInstructionProcessor() {
      @Override
      public boolean processVariableDocDeclarationInstruction(PhpVariableDocDeclarationInstruction instruction) {
        variableNamesWithDocDeclarations.add(instruction.getVariableName());
        return super.processVariableDocDeclarationInstruction(instruction);
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        // An assignment counts only when its anchor is a named element whose doc type is
        // non-empty.
        if (((PhpAccessVariableInstructionImpl) instruction).getAssignedValue() != null) {
          if (instruction.getAnchor() instanceof PhpNamedElement variable) {
            if (!variable.getDocType().isEmpty()) {
              variableNamesWithDocDeclarations.add(variable.getNameCS());
            }
          }
        }
        return super.processAccessVariableInstruction(instruction);
      }
    });
    return variableNamesWithDocDeclarations;
  }
}
