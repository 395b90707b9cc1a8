package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction that reads or writes something.
 */
public interface PhpAccessInstruction extends PhpInstruction {
  @NotNull Access getAccess();

  @Nullable PhpPsiElement getAnchor();

  /** How an access uses what it names. */
  enum Access {
    READ_ACCESS, LIGHT_READ_ACCESS, COMPACT_READ_ACCESS, READ_REF_ACCESS, WRITE_ACCESS, WRITE_REF_ACCESS, READ_WRITE_ACCESS,
    ISSET_ACCESS, UNSET_ACCESS;

    public boolean isRead() {
      return this == READ_ACCESS || this == LIGHT_READ_ACCESS || this == COMPACT_READ_ACCESS || this == READ_WRITE_ACCESS || this == ISSET_ACCESS;
    }

    public boolean isLightRead() {
      return this == LIGHT_READ_ACCESS;
    }

    public boolean isReadRef() {
      return this == READ_REF_ACCESS;
    }

    public boolean isWrite() {
      return this == WRITE_ACCESS || this == READ_WRITE_ACCESS;
    }

    public boolean isWriteRef() {
      return this == WRITE_REF_ACCESS;
    }

    public boolean isReadWrite() {
      return this == READ_WRITE_ACCESS;
    }

    public boolean isUnset() {
      return this == UNSET_ACCESS;
    }
  }
}
