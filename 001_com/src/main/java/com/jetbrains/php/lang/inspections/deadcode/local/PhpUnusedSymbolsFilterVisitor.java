/*
 * Visits PHP declarations and hands each one that may be reported as unused to the consumer,
 * together with the name identifier to highlight. Classes with no direct subclasses in the index,
 * non-private methods and fields that nothing overrides, named functions and every constant are
 * passed on. For a field, an earlier PhpDoc property of the same name in the same class is passed
 * in place of the field, while the field's own name is still the one highlighted.
 */
package com.jetbrains.php.lang.inspections.deadcode.local;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnusedSymbolsFilterVisitor extends PhpElementVisitor {
  @NotNull
  protected final BiConsumer<PsiElement, PsiElement> myConsumer;

  public PhpUnusedSymbolsFilterVisitor(@NotNull BiConsumer<PsiElement, PsiElement> consumer) {
    myConsumer = consumer;
  }

  @Override
  public void visitPhpClass(PhpClass clazz) {
    PsiElement nameIdentifier = clazz.getNameIdentifier();
    // A class with even one direct subclass is skipped, and so is one without a name identifier.
    if (nameIdentifier != null && PhpIndex.getInstance(clazz.getProject()).getDirectSubclasses(clazz.getFQN()).isEmpty()) {
      myConsumer.accept(clazz, nameIdentifier);
    }
  }

  @Override
  public void visitPhpMethod(Method method) {
    PsiElement nameIdentifier = method.getNameIdentifier();
    if (isValidClassMember(method, nameIdentifier)) {
      myConsumer.accept(method, nameIdentifier);
    }
  }

  @Override
  public void visitPhpField(Field field) {
    PsiElement nameIdentifier = field.getNameIdentifier();
    if (isValidClassMember(field, nameIdentifier)) {
      Field mirrorField = getMirror(field);
      if (mirrorField != null) myConsumer.accept(mirrorField, nameIdentifier);
      else myConsumer.accept(field, nameIdentifier);
    }
  }

  @Override
  public void visitPhpFunction(Function function) {
    // Closures have no name of their own, so only named functions are reported.
    if (!function.isClosure()) {
      myConsumer.accept(function, function.getNameIdentifier());
    }
  }

  @Override
  public void visitPhpConstant(Constant constant) {
    myConsumer.accept(constant, constant.getNameIdentifier());
  }

  private static boolean isValidClassMember(@NotNull PhpClassMember classMember, PsiElement nameIdentifier) {
    // FALSE_PROCESSOR stops at the first overriding member, so processOverridingMembers returns
    // true only when no member overrides this one.
    return nameIdentifier != null &&
           !classMember.getModifier().isPrivate() &&
           PhpClassHierarchyUtils.processOverridingMembers(classMember, PhpClassHierarchyUtils.FALSE_PROCESSOR);
  }

  @Nullable
  public static Field getMirror(@NotNull Field classMember) {
    PhpClass phpClass = classMember.getContainingClass();
    if (phpClass != null && !classMember.isConstant()) {
      // The lookup returns the class's first own field with this name; if that is a PhpDoc
      // property other than the field itself, it is used as the mirror, otherwise null is
      // returned.
      Field firstMember = phpClass.findOwnFieldByName(classMember.getName(), false);
      if (firstMember != classMember && firstMember instanceof PhpDocProperty) {
        return firstMember;
      }
    }
    return null;
  }
}
