/*
 * Shared generic-type support for class members, bridging PSI member references and the base
 * template-substitution machinery. getType decides whether a reference deserves a deferred generic
 * signature, using checks on the member's class, its own substitutions and its doc tags. When a
 * member has no template info of its own, global lookups walk its super members recursively and
 * merge what they find. A null from any super member makes the whole result null. Subclasses
 * supply only the signature key that marks the signature parts this provider owns.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpGenericsMemberBaseExtendedWithGenericTypeProvider
    extends PhpGenericsBaseExtendedWithGenericTypeProvider<PhpClassMember> {

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof MemberReference) {
      // Only locally resolved targets are checked. The first class member that qualifies makes the
      // reference return its keyed signature parts; otherwise the result is null.
      for (PhpNamedElement member : ((MemberReference)element).resolveLocal()) {
        // A member qualifies if its class may inherit super templates, if it has substituted
        // templates from a non-global lookup, or if its doc tags mention one of its templates.
        if (member instanceof PhpClassMember && (mayExtendSuperTemplates(
          ((PhpClassMember)member).getContainingClass())
                                                 || !getSubstitutedTemplateInfo(
          (PhpClassMember)member, false).isEmpty()
                                                 || containsTemplatesInDocTag(member))) {
          return getSignatureType((MemberReference)element);
        }
      }
    }
    return null;
  }

  /**
   * True only when some PhpDocType inside any of the member's doc tags has text equal to one of
   * its templates, for example a return tag of T with template T. A member without templates
   * returns false at once.
   */
  public static boolean containsTemplatesInDocTag(PhpNamedElement member) {
    Collection<String> templates = getTemplates(member);
    if (templates.isEmpty()) return false;
    return member.getDocTags().stream()
             .flatMap(t -> PsiTreeUtil.<PhpDocType>findChildrenOfType(t,
                                                                      PhpDocType.class).stream())
             .anyMatch(t -> ContainerUtil.exists(templates,
                                                 template -> t.textMatches(
                                                   template)));
  }

  @Override
  public char getKey() {
    return getSignatureKey().getKey();
  }

  protected abstract @NotNull PhpCharBasedTypeKey getSignatureKey();

  /**
   * A class with a parent or interfaces and a doc comment counts only if that comment declares
   * templates or carries one of the extended-names tags. Otherwise the class counts when it has
   * any used-classes tag. A null class gives false.
   */
  public static boolean mayExtendSuperTemplates(@Nullable PhpClass aClass) {
    if (aClass != null) {
      if (aClass.getSuperFQN() != null || aClass.getInterfaceNames().length > 0) {
        PhpDocComment comment = aClass.getDocComment();
        if (comment != null) {
          return !getTemplates(comment)
            .isEmpty() ||
                 ContainerUtil.exists(
                   PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames(),
                   name -> comment.getTagElementsByName(name).length > 0);
        }
      }
      return usedClassesTags(
        aClass).findAny().isPresent();
    }
    return false;
  }

  private @NotNull PhpType getSignatureType(
    MemberReference element) {
    PhpType type = new PhpType();
    // Only parts signed with this provider's key are kept, so signature parts belonging to other
    // providers are dropped.
    for (String part : element.getSignatureParts()) {
      if (getSignatureKey().signed(part)) {
        type.add(part);
      }
    }
    return type;
  }

  @Override
  protected Class<PhpClassMember> getElementClass() {
    return PhpClassMember.class;
  }

  @Override
  protected PhpClass getContainingClass(
    PhpClassMember element) {
    return element.getContainingClass();
  }

  @Override
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(
    PhpClassMember m, Collection<PhpClassMember> visited, boolean global) {
    return doGetSubstitutedTemplateInfo(this, m, m, visited,
                                        member -> member, global);
  }


  public static @Nullable <T extends PhpNamedElement> Collection<TemplateInfo> doGetSubstitutedTemplateInfo(
    PhpGenericsBaseExtendedWithGenericTypeProvider<T> provider, T element,
    PhpClassMember m, Collection<T> visited,
    Function<PhpClassMember, T> elementSupplier, boolean global) {
    // The provider's own result is checked first. Null becomes an empty list, and a non-empty
    // result is returned as is. Only an empty result leads to the super-member walk.
    Collection<TemplateInfo> infos = provider.doGetSubstitutedTemplateInfo(element, visited);
    if (infos == null) {
      return Collections.emptyList();
    }
    if (!infos.isEmpty()) {
      return infos;
    }

    // a null entry marks a super member whose templates could not be resolved
    Collection<TemplateInfo> res = new ArrayList<>();
    // Super members are consulted only in global mode. The member's doc comment must also be
    // missing, or be an inheritdoc without its own return tag, because otherwise the member's own
    // docs fix its type.
    if (global) {
      PhpDocComment comment = m.getDocComment();
      if (comment == null || (comment.hasInheritDocTag() && comment.getReturnTag() == null)) {
        PhpClassHierarchyUtils.processSuperMembers(m,
                                                   (classMember, subClass,
                                                    baseClass) -> {
                                                     // Each super member is mapped to the element type by
                                                     // elementSupplier and resolved recursively in global
                                                     // mode. A null result is recorded as a null entry
                                                     // rather than being skipped.
                                                     Collection<TemplateInfo> info = doGetSubstitutedTemplateInfo(
                                                       provider,
                                                       elementSupplier.apply(
                                                         classMember),
                                                       classMember, visited,
                                                       elementSupplier, true);
                                                     if (info != null) {
                                                       res.addAll(info);
                                                     }
                                                     else {
                                                       res.add(null);
                                                     }
                                                     return false;
                                                   });
      }
    }

    // Any unresolved super member makes the whole result null, discarding infos gathered from the
    // others; with no super members walked the result is an empty list.
    return res.contains(null) ? null : res;
  }

  @Override
  protected Collection<String> getDeclaredTypes(
    PhpClassMember m) {
    return getDocDeclaredTypes(m);
  }

  public static @NotNull @NlsSafe Set<String> getDocDeclaredTypes(PhpTypedElement m) {
    // Polymorphic class signatures lose their first two characters, the key prefix, before the
    // parametrised types are read.
    return m.getDocType().map(t -> PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t) ? t.substring(2) : t).getTypesWithParametrisedParts();
  }
}
