package com.jetbrains.php.codeInsight.typeInference;

import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A walk over the control flow (usually backwards from a use) that collects the type the walk
 * finds; the plain one finds nothing.
 */
public class PhpTypeAnalyzerProcessor extends PhpInstructionProcessor {
  /**
   * One type for the whole walk: types found on every path are added to it.
   */
  private final PhpType myType = new PhpType();

  /** Adds a type the walk found. */
  public void setType(@Nullable PhpType type) {
    myType.add(type);
  }

  /** Takes the type of the accessed element and ends the walk along this path. */
  protected boolean processAccessInstruction(@NotNull PhpAccessInstruction accessInstruction) {
    if (accessInstruction.getAnchor() instanceof PhpTypedElement typedElement) {
      setType(typedElement.getType());
    }
    // Returns false even when the anchor has no type, so nothing before the last access of the
    // element is looked at.
    return false;
  }

  public @NotNull PhpType getType() {
    return myType;
  }
}
