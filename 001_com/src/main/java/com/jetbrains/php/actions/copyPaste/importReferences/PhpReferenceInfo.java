package com.jetbrains.php.actions.copyPaste.importReferences;

import com.jetbrains.php.lang.psi.PhpGroupUseElement;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A reference in copied PHP code that needs an import where it is pasted: the FQN of its target, the kind of import
 * (class, function, constant), the alias the copied code used for it, and its offset from the start of the copied block.
 */
public final class PhpReferenceInfo {
  private final @NotNull String myFqn;
  private final @NotNull PhpGroupUseElement.PhpUseKeyword myKeyword;
  private final @Nullable String myAliasName;
  private final int myOffset;

  public PhpReferenceInfo(@NotNull String fqn, @NotNull PhpGroupUseElement.PhpUseKeyword keyword, @Nullable String aliasName, int offset) {
    myFqn = fqn;
    myKeyword = keyword;
    myAliasName = aliasName;
    myOffset = offset;
  }

  public @NotNull String getFqn() {
    return myFqn;
  }

  public @NotNull PhpGroupUseElement.PhpUseKeyword getKeyword() {
    return myKeyword;
  }

  public @Nullable String getAliasName() {
    return myAliasName;
  }

  public int getOffset() {
    return myOffset;
  }

  @Override
  public boolean equals(Object o) {
    // The offset is part of equality, so one FQN referenced at two places gives two infos. The
    // alias is compared null-safely.
    return o instanceof PhpReferenceInfo info && myOffset == info.myOffset && myFqn.equals(info.myFqn) && myKeyword == info.myKeyword &&
           Objects.equals(myAliasName, info.myAliasName);
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so infos behave consistently in sets and maps.
    return Objects.hash(myFqn, myKeyword, myAliasName, myOffset);
  }
}
