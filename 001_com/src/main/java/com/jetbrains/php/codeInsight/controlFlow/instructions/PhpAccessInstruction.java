package com.jetbrains.php.codeInsight.controlFlow.instructions;

import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instruction that reads or writes something.
 */
public interface PhpAccessInstruction extends PhpInstruction {
  /**
   * Never null; compare the result with the shared constants below or use the is* checks.
   */
  @NotNull Access getAccess();

  @Nullable PhpPsiElement getAnchor();

  /** For an argument that may be taken by reference: true when the locally resolved callee is unknown or takes it by reference. */
  boolean isReadOrReadRefAccessLocalAware();

  /** How an access uses what it names; the shared constants are compared by identity. */
  class Access {
    /**
     * Each constant is a distinct instance and the is* checks test identity, so a second Access
     * with the same name would match none of them.
     */
    public static final Access READ_ACCESS = new Access("READ");
    public static final Access LIGHT_READ_ACCESS = new Access("LIGHT_READ");
    public static final Access COMPACT_READ_ACCESS = new Access("COMPACT_READ");
    public static final Access READ_REF_ACCESS = new Access("READ_REF");
    public static final Access WRITE_ACCESS = new Access("WRITE");
    public static final Access WRITE_REF_ACCESS = new Access("WRITE_REF");
    public static final Access READ_WRITE_ACCESS = new Access("READ_WRITE");
    public static final Access ISSET_ACCESS = new Access("ISSET");
    public static final Access UNSET_ACCESS = new Access("UNSET");

    private final String myName;

    /**
     * Subclasses such as ReadOrReadRefAccess can add data, but their instances answer false to
     * every is* check.
     */
    protected Access(@NotNull String name) {
      myName = name;
    }

    /**
     * READ_WRITE counts as both a read and a write. LIGHT_READ, COMPACT_READ, READ_REF and ISSET
     * are not reads here.
     */
    public boolean isRead() {
      return this == READ_ACCESS || this == READ_WRITE_ACCESS;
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

    @Override
    public String toString() {
      return myName;
    }
  }

  /** An argument that the called function may take by reference: read, or read as a reference, as the function declares. */
  class ReadOrReadRefAccess extends Access {
    private final RWAccess myArgument;

    /**
     * The argument is kept so that the callee can later decide between a read and a reference
     * read.
     */
    public ReadOrReadRefAccess(@NotNull RWAccess argument) {
      super("READ_OR_READ_REF");
      myArgument = argument;
    }

    public @NotNull RWAccess getArgument() {
      return myArgument;
    }
  }
}
