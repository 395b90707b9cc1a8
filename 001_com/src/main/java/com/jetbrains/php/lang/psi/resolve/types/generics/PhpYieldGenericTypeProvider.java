package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpYield;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type of a yield expression: what the generator is sent, the third type of the
 * Generator&lt;TKey, TValue, TSend, TReturn&gt; its function's doc comment returns. A generator that names no sent
 * type gives the yield none.
 */
public final class PhpYieldGenericTypeProvider implements PhpTypeProvider4 {
  /**
   * The key char this provider's signatures are stored under; it must differ from every other
   * provider's key.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u2A11');

  /**
   * Zero-based: in Generator<TKey, TValue, TSend, TReturn> the sent type TSend sits at index 2.
   */
  private static final int SENT_TYPE_INDEX = 2;

  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (!(element instanceof PhpYield)) return null;
    // The nearest enclosing function, not the yield itself; a yield outside any function gets no
    // type.
    Function function = PsiTreeUtil.getParentOfType(element, Function.class);
    if (function == null) return null;
    PhpType sentType = getSentType(function.getDocType());
    // An empty type becomes null, so a generator with no sent type adds nothing.
    return sentType.isEmpty() ? null : sentType;
  }

  /** The sent types of the Generator types among the given ones. */
  static @NotNull PhpType getSentType(@NotNull PhpType returnType) {
    PhpType sentType = new PhpType();
    for (String type : returnType.getTypesWithParametrisedParts()) {
      // Every type of a union that is not Generator is skipped; names are compared as class names,
      // with the leading backslash.
      if (!PhpLangUtil.equalsClassNames(PhpType.removeParametrisedType(type), "\\Generator")) continue;
      List<String> parts = PhpType.getParametrizedParts(type);
      // For \Generator<int, string, Foo, void> the parts are int, string, Foo, void and Foo is
      // added; with fewer than three parts nothing is. Each part is trimmed of the spaces after
      // its comma.
      if (parts.size() > SENT_TYPE_INDEX) sentType.add(parts.get(SENT_TYPE_INDEX).trim());
    }
    return sentType;
  }

  /** Its types are read from the doc comment at once, so there is no signature to complete. */
  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    return null;
  }

  /**
   * Nothing to resolve, since complete never produces a signature.
   */
  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return Collections.emptyList();
  }
}
