/*
 * Types $this and parent:: written inside a trait, under the key 'T'. getType signs the trait's
 * FQN, adding '&' for a parent reference. complete hands the rest of the signature to
 * usingClasses. That method finds the non-trait classes that use the trait through nested trait
 * usages, or their superclasses for a parent reference. If nothing is found, it falls back to the
 * traits themselves.
 */
package com.jetbrains.php.lang.psi.resolve.types;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpOverriddenTraitMethodTP implements PhpTypeProvider4 {
  private static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('T');
  /**
   * Suffix that marks a parent:: signature; usingClasses strips it before looking up the trait.
   */
  private static final String PARENT_SYMBOL = "&";


  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Only $this is handled here; any other variable falls through to null.
    if (element instanceof Variable && PhpLangUtil.isThisReference(element)) {
      PhpClass containingClass = getContainingTrait(element);
      if (containingClass != null) {
        return new PhpType().add(KEY.sign(containingClass.getFQN()));
      }
    }
    else if (element instanceof ClassReference && PhpLangUtil.isParentReference(element)) {
      PhpClass containingClass = getContainingTrait(element);
      if (containingClass != null) {
        // For trait \A\T a parent reference yields the payload \A\T&.
        String traitSignature = containingClass.getFQN() + PARENT_SYMBOL;
        return new PhpType().add(KEY.sign(traitSignature));
      }
    }
    return null;
  }

  private static @Nullable PhpClass getContainingTrait(PsiElement position) {
    PhpClass containingTrait = PhpPsiUtil.getParentOfClass(position, PhpClass.class);
    // Returns null inside ordinary classes and interfaces, so $this there gets no type from this
    // provider.
    return containingTrait != null && containingTrait.isTrait() ? containingTrait : null;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    PhpType type = new PhpType();
    // The first two characters are dropped before the trait expression reaches usingClasses.
    usingClasses(project, expression.substring(2)).forEach(type::add);
    return type;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    return Collections.emptySet();
  }

  public static @NotNull Collection<PhpClass> usingClasses(Project project, String traitExpression) {
    // Example: \A\T& sets parent and leaves \A\T for the index lookup.
    boolean parent = traitExpression.endsWith(PARENT_SYMBOL);
    if (parent) {
      traitExpression = traitExpression.substring(0, traitExpression.length() - 1);
    }
    PhpIndex index = PhpIndex.getInstance(project);

    // getAnyByFQN can return elements that are not classes, so only PhpClass instances are kept.
    List<PhpClass> traits = ContainerUtil.filterIsInstance(index.getAnyByFQN(traitExpression), PhpClass.class);

    StreamEx<PhpClass> traitUsages = StreamEx.of(traits).flatMap(trait -> traitUsages(trait).stream());
    Collection<PhpClass> res =
      parent ? traitUsages.flatMap(phpClass -> phpClass.getSuperClasses().stream()).collect(Collectors.toList()) : traitUsages.collect(
        Collectors.toList());

    // With no usages, or no superclasses for parent::, the traits themselves are returned so the
    // reference still resolves to something.
    return res.isEmpty() ? traits : res;
  }

  public static Collection<PhpClass> traitUsages(PhpClass trait) {
    // A HashSet keeps a class reached through several nested trait paths only once.
    Collection<PhpClass> res = new HashSet<>();
    PhpIndex.getInstance(trait.getProject()).processNestedTraitUsages(trait, null, namedElement -> {
      PhpClass c = namedElement;
      // Traits in the usage chain are skipped, and only non-trait classes are collected.
      if (!c.isTrait()) {
        res.add(c);
      }
      // Returning true keeps the index processing every nested usage.
      return true;
    });
    return res;
  }
}
