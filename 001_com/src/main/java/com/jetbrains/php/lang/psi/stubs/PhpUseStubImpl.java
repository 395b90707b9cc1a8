/*
 * Records one imported name from a use statement. The base class keeps the short name and flags
 * with an empty type, and this class adds the fully qualified name and an optional alias.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUseStubImpl extends PhpNamedTypedStubBase<PhpUse> implements PhpUseStub {

  private final StringRef myFqn;
  private final StringRef myAliasName;

  public PhpUseStubImpl(StubElement parent, final @NotNull IElementType elementType,
                        final StringRef name,
                        final StringRef fqn,
                        final StringRef aliasName, short flags) {
    super(parent, elementType, name, PhpType.EMPTY, flags, StringRef.fromNullableString(null));
    myFqn = fqn;
    myAliasName = aliasName;
  }

  @Override
  public @NotNull String getFQN() {
    // Calls getString with no null check, so the constructor must receive a non-null fqn.
    return myFqn.getString();
  }

  @Override
  public @Nullable String getAliasName() {
    return myAliasName != null ? myAliasName.getString() : null;
  }
}
