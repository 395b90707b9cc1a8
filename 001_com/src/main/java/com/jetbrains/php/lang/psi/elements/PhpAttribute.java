package com.jetbrains.php.lang.psi.elements;

import com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments.PhpExpectedFunctionArgument;
import com.intellij.psi.PsiElement;
import java.util.List;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * PSI of PHP: PhpAttribute.
 */
public interface PhpAttribute extends PhpPsiElement, ParameterListOwner {
  /**
   * Shared zero-length array for owners without attributes.
   */
  PhpAttribute[] EMPTY_ARRAY = new PhpAttribute[0];

  PsiElement getOwner();

  /**
   * Both are nullable; getAttributes(fqn) on an owner compares against getFQN, so an attribute
   * with a null FQN never matches.
   */
  @Nullable String getFQN();

  @Nullable String getName();

  @Nullable ClassReference getClassReference();

  /** The values of the arguments as expected values (what the attribute's class declares for them). */
  @NotNull List<@NotNull PhpExpectedFunctionArgument> getArgumentsValues();

  @NotNull List<@NotNull PhpAttributeArgument> getArguments();

  /** An argument of an attribute: its name (empty for a positional one) and its value. */
  final class PhpAttributeArgument {
    /**
     * Empty, not null, for a positional argument, so a name check needs isEmpty().
     */
    private final @NotNull String myName;
    private final @NotNull PhpExpectedFunctionArgument myArgument;

    public PhpAttributeArgument(@NotNull String name, @NotNull PhpExpectedFunctionArgument argument) {
      // Both fields are final and set only here, so an instance never changes after construction.
      myName = name;
      myArgument = argument;
    }

    public @NotNull String getName() {
      return myName;
    }

    public @NotNull PhpExpectedFunctionArgument getArgument() {
      return myArgument;
    }
  }
}
