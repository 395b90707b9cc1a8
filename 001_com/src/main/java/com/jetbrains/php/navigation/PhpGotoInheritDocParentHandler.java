/*
 * Handles go-to-declaration on an inheritDoc tag inside a PHP doc comment by jumping to the parent
 * declarations whose documentation would be inherited. getGotoDeclarationTargets checks the tag,
 * finds the enclosing doc comment and its owner, and passes the owner to findParents. For a class,
 * findParents collects its supers; for a field or method, it walks super members through
 * MyHierarchySuperMembersProcessor. Only parents that carry their own doc comment become targets.
 */
package com.jetbrains.php.navigation;

import com.intellij.codeInsight.navigation.actions.GotoDeclarationHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.CommonProcessors;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGotoInheritDocParentHandler implements GotoDeclarationHandler {

  @Override
  public PsiElement @Nullable [] getGotoDeclarationTargets(@Nullable PsiElement element, int offset, Editor editor) {
    // Returning null rather than an empty array for any other element leaves the request to other
    // handlers.
    if (isInheritDoc(element)) {
      PhpDocComment phpDocComment = PhpPsiUtil.getParentOfClass(element, PhpDocComment.class);
      if (phpDocComment != null) {
        PsiElement phpNamedElement = phpDocComment.getOwner();
        Collection<? extends PhpNamedElement> parents = findParents(phpNamedElement);

        // Parents without a doc comment are dropped, so if none has one the result is an empty
        // array.
        return ContainerUtil.filter(parents, parent -> parent.getDocComment() != null).toArray(PsiElement.EMPTY_ARRAY);
      }
    }

    return null;
  }

  private static boolean isInheritDoc(@Nullable PsiElement element) {
    if (PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_TAG_NAME)) {
      String s = element.getText();
      // Only these two exact spellings match; a mixed case such as "@InheritDoc" is not treated as
      // the tag.
      return "@inheritDoc".equals(s) || "@inheritdoc".equals(s);
    }

    return false;
  }

  private static @NotNull Collection<? extends PhpNamedElement> findParents(@Nullable PsiElement element) {
    Collection<? extends PhpNamedElement> collection;

    if (element instanceof PhpClass) {
      collection = findSupers((PhpClass)element);
    }
    else if (element instanceof Field || element instanceof Method) {
      PhpClassMember member = (PhpClassMember)element;
      MyHierarchySuperMembersProcessor memberProcessor = new MyHierarchySuperMembersProcessor();
      PhpClassHierarchyUtils.processSuperMembers(member, memberProcessor);
      collection = memberProcessor.myMembers;
    }
    else {
      // Any other owner, including null when the doc comment is attached to nothing, yields no
      // targets.
      collection = ContainerUtil.emptyList();
    }

    return collection;
  }

  private static @NotNull Collection<PhpClass> findSupers(final @NotNull PhpClass phpClass) {
    List<PhpClass> collection = new ArrayList<>();
    PhpClassHierarchyUtils.processSupers(phpClass, false, false, new CommonProcessors.CollectProcessor<>(collection));
    return collection;
  }

  /**
   * Collects super members reported by the hierarchy walk; process returns true when it keeps a
   * member and false when it rejects one.
   */
  private static class MyHierarchySuperMembersProcessor implements PhpClassHierarchyUtils.HierarchyClassMemberProcessor {
    private final List<PhpClassMember> myMembers = new ArrayList<>();

    @Override
    public boolean process(PhpClassMember member, PhpClass subClass, PhpClass baseClass) {
      if (member instanceof Field) {
        // A field whose sub or base class is an interface is rejected outright.
        if (subClass.isInterface() || baseClass.isInterface()) {
          return false;
        }

        // The base class's own field is looked up by name and by whether it is a constant; the
        // member is kept when the base has no such own field, or when neither side is private.
        Field superField = baseClass.findOwnFieldByName(member.getName(), ((Field)member).isConstant());
        if (superField == null || !isAnyPrivate(member, superField)) {
          myMembers.add(member);

          return true;
        }
      }
      else if (member instanceof Method) {
        // Methods follow the same rule as fields, looked up by name only; there is no interface
        // check here, so interface methods can be collected.
        Method superMethod = baseClass.findOwnMethodByName(member.getName());
        if (superMethod == null || !isAnyPrivate(member, superMethod)) {
          myMembers.add(member);

          return true;
        }
      }

      return false;
    }

    private static boolean isAnyPrivate(PhpClassMember classMember, PhpClassMember superClassMember) {
      // A private member on either side blocks the link, because private members are not
      // inherited.
      return superClassMember.getModifier().getAccess().isPrivate() || classMember.getModifier().getAccess().isPrivate();
    }
  }
}
