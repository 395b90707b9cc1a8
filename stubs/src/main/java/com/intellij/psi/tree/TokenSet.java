// Stand-in for the platform's TokenSet: an immutable set of element types.
package com.intellij.psi.tree;

import com.intellij.psi.TokenType;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.Set;

public final class TokenSet {
  public static final TokenSet EMPTY = new TokenSet(new IElementType[0]);
  public static final TokenSet ANY = new TokenSet(null);
  public static final TokenSet WHITE_SPACE = create(TokenType.WHITE_SPACE);

  private final IElementType[] myTypes;
  private final BitSet myIndices = new BitSet();

  private TokenSet(IElementType[] types) {
    myTypes = types;
    if (types != null) {
      for (IElementType type : types) {
        if (type != null) myIndices.set(type.getIndex());
      }
    }
  }

  public static TokenSet create(IElementType... types) {
    Set<IElementType> unique = new LinkedHashSet<>(Arrays.asList(types));
    unique.remove(null);
    return new TokenSet(unique.toArray(IElementType.EMPTY_ARRAY));
  }

  public static TokenSet orSet(TokenSet... sets) {
    Set<IElementType> unique = new LinkedHashSet<>();
    for (TokenSet set : sets) {
      if (set == ANY) return ANY;
      unique.addAll(Arrays.asList(set.myTypes));
    }
    return new TokenSet(unique.toArray(IElementType.EMPTY_ARRAY));
  }

  public static TokenSet andNot(TokenSet a, TokenSet b) {
    Set<IElementType> result = new LinkedHashSet<>();
    for (IElementType type : a.getTypes()) {
      if (!b.contains(type)) result.add(type);
    }
    return new TokenSet(result.toArray(IElementType.EMPTY_ARRAY));
  }

  public static TokenSet not(TokenSet set) {
    return andNot(ANY, set);
  }

  public boolean contains(IElementType type) {
    if (type == null) return false;
    return this == ANY || myIndices.get(type.getIndex());
  }

  public IElementType[] getTypes() {
    if (this == ANY) return IElementType.enumerate(t -> true);
    return myTypes.clone();
  }

  @Override
  public String toString() {
    return Arrays.toString(getTypes());
  }
}
