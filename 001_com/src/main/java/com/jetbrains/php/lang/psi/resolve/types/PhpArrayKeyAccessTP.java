/*
 * Computes the type of a foreach key variable as a deferred signature, then resolves it lazily
 * into the key types of the iterated value. getType asks every PhpKeyTypeProvider extension for
 * the array's key signatures and packs them into one "#Y" type, joined by SEPARATOR. complete
 * later splits that string and, for each piece, uses matching key providers or falls back to
 * reading the first parameter of generic iterable types. When nothing usable is found it answers
 * with the numeric type, and getBySignature follows the same pieces through the index to reach
 * elements.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpIndexImpl;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayKeyAccessTP implements PhpTypeProvider4 {

  private static final char KEY = 'Y';
  /**
   * Joins the per-provider signatures inside one packed type string, so complete and
   * getBySignature must split on this exact value.
   */
  private static final String SEPARATOR = "\u3899";

  @Override
  public char getKey() {
    return KEY;
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof Variable) {
      ForeachStatement foreach = ObjectUtils.tryCast(element.getParent(), ForeachStatement.class);
      // Only the key variable qualifies (`foreach ($a as $k => $v)` gives `$k`); the value
      // variable and variables nested deeper return null.
      if (foreach != null && foreach.getKey() == element) {
        var array = (PhpTypedElement)foreach.getArray();
        if (array != null) {
          var type = new PhpType();
          for (PhpKeyTypeProvider extension : PhpKeyTypeProvider.EP_NAME.getExtensions()) {
            type.add(extension.getType(array));
          }
          // When no extension contributes anything, the key is assumed to be numeric, as for a
          // plain list.
          if (type.isEmpty()) return PhpType.NUMERIC;
          return getArrayKeyType(type);
        }
      }
    }

    return null;
  }

  /**
   * Packs every type of the argument into a single signature: types `A` and `B` become one entry
   * `#Y` + `A` + SEPARATOR + `B`, in the order the collection yields them.
   */
  public static @NotNull PhpType getArrayKeyType(PhpType type) {
    return new PhpType().add(
      "#" + KEY + StringUtil.join(type.getTypesWithParametrisedParts(), SEPARATOR));
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    var type = new PhpType();
    boolean hasSuitableType = false;
    // Drops the two-character `#Y` prefix before splitting the pieces back apart.
    List<String> types = StringUtil.split(expression.substring(2), SEPARATOR);
    for (String s : types) {
      Collection<PhpKeyTypeProvider> providers = PhpKeyTypeProvider.getProviders(s);
      for (PhpKeyTypeProvider extension : providers) {
        PhpType typeFromExtension = extension.complete(s, project);
        if (!typeFromExtension.hasUnknown() && !typeFromExtension.isEmpty()) {
          hasSuitableType = true;
        }
        // Unknown parts are filtered out, but the flag above still records whether any provider
        // gave a fully resolved, non-empty type.
        type.add(typeFromExtension.filterUnknown());
      }
      // With no key provider owning this piece, the piece is resolved globally and every generic
      // part is offered to tryAddSuitableType.
      if (providers.isEmpty()) {
        for (String part : PhpType.global(project, s).getTypesWithParametrisedParts()) {
          if (PhpType.hasParameterizedPart(part)) {
            hasSuitableType = tryAddSuitableType(project, type, part) || hasSuitableType;
          }
        }
      }
    }

    // A partial result without any fully resolved piece is widened with the numeric type so the
    // key never ends up only unknown.
    if (!hasSuitableType && !type.isEmpty()) {
      type.add(PhpType.NUMERIC);
    }
    if (!type.isAmbiguous()) {
      return type;
    }

    // An ambiguous result is replaced by null if any piece leads, through the index, to type
    // methods; otherwise it falls back to the numeric type.
    for (String s : types) {
      Collection<? extends PhpNamedElement> bySignature = PhpIndex.getInstance(project).getBySignature(s.substring(2));
      if (!getBySignature(bySignature, PhpIndex.getInstance(project), new HashSet<>(), 0).isEmpty()) {
        return null;
      }
    }
    return PhpType.NUMERIC;
  }

  /**
   * Adds the first of exactly two generic parameters, taken as the key type, when the part is
   * iterable-compatible, is not an int range and the parameter is resolved; the return value tells
   * the caller whether something was added.
   */
  private static boolean tryAddSuitableType(Project project, PhpType type, String s) {
    List<String> parts = PhpType.getParametrizedParts(s);
    if (parts.size() == 2 && !isIntRange(s) && PhpType.ITERABLE.isConvertibleFrom(project, PhpType.from(s))) {
      String item = ContainerUtil.getFirstItem(parts);
      if (!PhpType.isUnresolved(item)) {
        type.add(item);
        return true;
      }
    }
    return false;
  }

  /**
   * Int ranges are also written with two parameters, but those are bounds rather than a key and
   * value, so they are excluded.
   */
  private static boolean isIntRange(String s) {
    return "\\int".equals(PhpType.removeParametrisedType(PhpType.unpluralize(s)));
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String entityName, Set<String> visited, int depth,
                                                              Project project) {
    PhpIndex index = PhpIndex.getInstance(project);
    // Pieces owned by a key provider lose their two-character prefix before index lookup; other
    // pieces are looked up unchanged, and duplicates are removed through the set.
    return StringUtil.split(entityName, SEPARATOR).stream()
      .map(e -> (!PhpKeyTypeProvider.getProviders(e).isEmpty()) ? e.substring(2) : e)
      .flatMap(s -> getBySignature(index.getBySignature(s, visited, depth + 1), index, visited, depth).stream())
      .collect(Collectors.toSet());
  }

  /**
   * Expands each typed element into the type methods of its class-signed types, passing depth + 1
   * and the array-key provider set to the index.
   */
  private static @NotNull List<PhpNamedElement> getBySignature(Collection<? extends PsiElement> bySignature,
                                                               PhpIndex index,
                                                               Set<String> visited,
                                                               int depth) {
    List<PhpNamedElement> elements = new SmartList<>();
    for (PsiElement psiElement : bySignature) {
      if (psiElement instanceof PhpTypedElement) {
        PhpType type = ((PhpTypedElement)psiElement).getType();
        Set<String> strings = type.getTypes();
        for (String name : strings) {
          elements.addAll(index.getTypeMethods(PhpTypeSignatureKey.CLASS.signIfUnsigned(name), visited,
                                               PhpIndexImpl.ARRAY_KEY_PROVIDERS, depth + 1));
        }
      }
    }
    return elements;
  }

}
