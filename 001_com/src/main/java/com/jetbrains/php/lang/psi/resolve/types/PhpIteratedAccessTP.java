/*
 * Completes the type of values produced by iteration. It first tries array-style element
 * resolution under this provider's own key. When that yields nothing, it resolves the iterated
 * expression and collects the yield value types of the elements found. Element lookup is delegated
 * to the array-access logic together with the iterator value providers.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpGeneratorsOperandsTypeIndex;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the types of iterated values, falling back to the yield value types of generators.
 */
public final class PhpIteratedAccessTP implements PhpTypeProvider4 {

  private final static char KEY = '\u9876';
  public final static PhpCharBasedTypeKey TYPE_KEY = new PhpCharTypeKey(KEY);

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  @Nullable
  public PhpType getType(PsiElement e) {
    return null;
  }

  @Override
  @Nullable
  public PhpType complete(String signature, Project project) {
    // Any non-null result from the array-access path is returned at once; only null falls through
    // to the generator lookup.
    PhpType type = PhpArrayAccessTP.doComplete(signature, project, TYPE_KEY);
    if (type != null) return type;

    final PhpType result = new PhpType();
    final int k = PhpArrayAccessTP.getNumberOfElementSigns(signature, TYPE_KEY);
    // Each element sign takes two characters, so k nested signs are skipped; for example, k = 2
    // drops the first four characters.
    final String sig = signature.substring(k * 2);

    for (PsiElement e : PhpIndex.getInstance(project).getBySignature(sig)) {
      Collection<PhpType> yieldValueTypes = PhpGeneratorsOperandsTypeIndex.getYieldValueTypes(e);
      for (PhpType t : yieldValueTypes) {
        final PhpType clone = t.global(project);

        // An unknown or empty yield type adds mixed next to the type itself, so that value still
        // contributes something to the result.
        if (clone.hasUnknown() || clone.isEmpty()) {
          result.add(PhpType.MIXED);
        }
        result.add(clone);
      }
    }

    return result;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String s, Set<String> visited, int depth, Project project) {
    return PhpArrayAccessTP.getBySignature(s, visited, depth, project, TYPE_KEY, PhpIndexImpl.ITERATOR_VALUE_PROVIDERS);
  }
}
