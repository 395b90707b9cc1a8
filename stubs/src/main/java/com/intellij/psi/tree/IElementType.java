// Stand-in for the platform's IElementType: a token or node type of a language, numbered on creation.
package com.intellij.psi.tree;

import com.intellij.lang.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class IElementType {
  private static final List<IElementType> ourRegistry = new ArrayList<>();
  public static final IElementType[] EMPTY_ARRAY = new IElementType[0];

  private final String myDebugName;
  private final Language myLanguage;
  private final short myIndex;

  public IElementType(String debugName, Language language) {
    this(debugName, language, true);
  }

  protected IElementType(String debugName, Language language, boolean register) {
    myDebugName = debugName;
    myLanguage = language == null ? Language.ANY : language;
    synchronized (ourRegistry) {
      // The cast has no range check, so past Short.MAX_VALUE types the index goes negative; the
      // platform throws instead.
      myIndex = (short)ourRegistry.size();
      if (register) ourRegistry.add(this);
      else ourRegistry.add(null);
    }
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public final short getIndex() {
    return myIndex;
  }

  public String getDebugName() {
    return myDebugName;
  }

  public static IElementType find(short idx) {
    synchronized (ourRegistry) {
      return idx >= 0 && idx < ourRegistry.size() ? ourRegistry.get(idx) : null;
    }
  }

  public static IElementType[] enumerate(Predicate<? super IElementType> p) {
    List<IElementType> result = new ArrayList<>();
    synchronized (ourRegistry) {
      for (IElementType type : ourRegistry) {
        if (type != null && p.test(type)) result.add(type);
      }
    }
    return result.toArray(EMPTY_ARRAY);
  }

  @Override
  public String toString() {
    return myDebugName;
  }
}
