/*
 * Resolves class and function signatures by first trying the name as written and then falling back
 * to the same name with its namespace path removed. complete works on PhpType values and
 * getBySignature works on index elements. Both share getGlobalNamespaceEntry for the fallback
 * name. getType always returns null, so this key only enters types through signatures built
 * elsewhere.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This key is intended for full qualified names('\' prefix class, function and interface names).
 * First it gets type from current namespace. If no satisfying type found then it gets type from global namespace.
 */
public final class PhpPotentialGlobalEntryTP implements PhpTypeProvider4 {

  public static final PhpCharTypeKey TYPE_KEY = new PhpCharTypeKey('g');

  @Override
  public char getKey() {
    return TYPE_KEY.getKey();
  }

  @Nullable
  @Override
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Nullable
  @Override
  public PhpType complete(String expression, Project project) {
    // substring(2) strips the leading "#" and this provider's key character to recover the wrapped
    // signature.
    PhpType currentNamespaceEntry = PhpType.global(project, expression.substring(2));

    // The name counts as found here only if some non-unknown type remains after filtering.
    if (!currentNamespaceEntry.filterUnknown().isEmpty()) {
      return currentNamespaceEntry;
    }

    String globalNamespaceEntry = getGlobalNamespaceEntry(expression.substring(2));
    if (!globalNamespaceEntry.equals(expression)) {
      // Unknown types are filtered from the fallback result as well.
      return PhpType.global(project, globalNamespaceEntry).filterUnknown();
    }

    return PhpType.EMPTY;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    Collection<? extends PhpNamedElement> currentNamespaceEntry = index.getBySignature(expression);

    if (!currentNamespaceEntry.isEmpty()) {
      return currentNamespaceEntry;
    }

    String globalNamespaceEntry = getGlobalNamespaceEntry(expression);
    if (!globalNamespaceEntry.equals(expression)) {
      // Only the fallback lookup passes on visited and depth; the first lookup uses the plain
      // overload.
      return index.getBySignature(globalNamespaceEntry, visited, depth);
    }

    return Collections.emptyList();
  }

  @NotNull
  private static String getGlobalNamespaceEntry(final String expression) {
    // For "#C\A\B\Foo" the base keeps its two-character prefix "#C" and the tail from the last
    // backslash, "\Foo", giving "#C\Foo". Any parametrised parts are reattached afterwards. The
    // method relies on the base containing a backslash.
    final String base = PhpType.removeParametrisedType(expression);
    final int lastSeparator = base.lastIndexOf('\\');
    return PhpType.createParametrizedType(base.substring(0, 2) + base.substring(lastSeparator), PhpType.getParametrizedParts(expression));
  }
  
}
