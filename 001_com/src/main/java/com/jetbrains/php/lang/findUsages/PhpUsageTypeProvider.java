/*
 * Sorts PHP usages into categories for Find Usages. An element that is not a PHP element or has no
 * parent gets null. An element whose parent is a use statement counts as an import. A class
 * reference is sorted by its parent's element type. A method call is checked for recursion, or for
 * delegation when both methods share a super method. Method declarations and function calls get
 * fixed labels.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUsageTypeProvider implements UsageTypeProvider {
  /**
   * Shared labels are built once from the bundle and returned for every matching element.
   */
  private static final UsageType FUNCTION_CALL = new UsageType(PhpBundle.message("function.call"));
  private static final UsageType METHOD_CALL = new UsageType(PhpBundle.message("method.call"));
  private static final UsageType CLASS_EXTENDS_LIST = new UsageType(PhpBundle.message("usage.in.extends.clause"));
  private static final UsageType CLASS_IMPLEMENTS_LIST = new UsageType(PhpBundle.message("usage.in.implements.clause"));
  private static final UsageType TYPE_HINTING = new UsageType(PhpBundle.message("usage.in.type.hinting"));
  private static final UsageType OVERRIDING_IMPLEMENTING = new UsageType(PhpBundle.message("overriding.implementing.methods"));
  private static final UsageType IMPORT_STATEMENT = new UsageType(PhpBundle.message("usage.in.import.statement"));
  private static final UsageType RETURN_TYPE = new UsageType(PhpBundle.message("usage.in.return.type"));

  @Nullable
  public UsageType getUsageType(@NotNull PsiElement element) {
    // Null leaves the element unclassified by this provider.
    if (!(element instanceof PhpPsiElement)) {
      return null;
    }

    final PsiElement parent = element.getParent();
    if (parent == null) {
      return null;
    }
    // Checked before the ClassReference branch, so a class name inside a use statement counts as
    // an import.
    if (parent instanceof PhpUse) {
      return IMPORT_STATEMENT;
    }
    if (element instanceof ClassReference) {
      // The parent's type picks the category; for example a ClassReference under NEW_EXPRESSION
      // gives CLASS_NEW_OPERATOR. A parent type not listed falls through and gives null.
      final IElementType type = parent.getNode().getElementType();
      if (PhpElementTypes.EXTENDS_LIST == type) {
        return CLASS_EXTENDS_LIST;
      }
      if (PhpElementTypes.IMPLEMENTS_LIST == type) {
        return CLASS_IMPLEMENTS_LIST;
      }
      if (PhpElementTypes.NEW_EXPRESSION == type) {
        return UsageType.CLASS_NEW_OPERATOR;
      }
      if (PhpElementTypes.INSTANCEOF_EXPRESSION == type) {
        return UsageType.CLASS_INSTANCE_OF;
      }
      if (PhpElementTypes.CAST_EXPRESSION == type) {
        return UsageType.CLASS_CAST_TO;
      }
      if (PhpElementTypes.CATCH == type) {
        return UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
      }
      // Covers a class used as the qualifier of a static field, method or constant access, such as
      // Foo::bar().
      if (PhpElementTypes.FIELD_REFERENCE == type || PhpElementTypes.METHOD_REFERENCE == type
          || PhpElementTypes.CLASS_CONSTANT_REFERENCE == type) {
        return UsageType.CLASS_STATIC_MEMBER_ACCESS;
      }
      // A class named in a parameter's type counts as type hinting.
      if (ParameterImpl.PARAMETER.contains(type)) {
        return TYPE_HINTING;
      }
      if (PhpElementTypes.RETURN_TYPE == type) {
        return RETURN_TYPE;
      }
    }
    else if (element instanceof MethodReference methodReference) {
      // The method that contains the call; a call outside any method can only be a plain method
      // call.
      Method containingMethod = PhpPsiUtil.getParentOfClass(element, false, Method.class);
      // If the call does not resolve to a Method, for example when it resolves to null, the result
      // is METHOD_CALL.
      PsiElement callMethodElement = methodReference.resolve();
      if (containingMethod != null && callMethodElement instanceof Method callMethod) {
        // Checks identity: the call resolves to the very method it sits in.
        if (containingMethod == callMethod) {
          return UsageType.RECURSION;
        }
        PhpNamedElement containingClass = PhpPsiUtil.getParentOfClass(element, true, PhpClass.class);
        // For example, B::foo overrides A::foo and calls a method that resolves to A::foo. Both
        // sets then contain A::foo, so the call is treated as delegation.
        if (containingClass != null && haveCommonSuperMethod(containingMethod, callMethod)) {
          PhpExpression classReference = methodReference.getClassReference();
          // A call qualified by "parent" is delegation to the super method; any other qualifier,
          // or none, counts as delegation to another instance.
          if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getText())) {
            return UsageType.DELEGATE_TO_SUPER;
          }
          else {
            return UsageType.DELEGATE_TO_ANOTHER_INSTANCE;
          }
        }
      }
      return METHOD_CALL;
    }
    else if (element instanceof MethodImpl) {
      return OVERRIDING_IMPLEMENTING;
    }
    else if (element instanceof FunctionReference) {
      return FUNCTION_CALL;
    }
    return null;
  }


  /**
   * Collects each method's super methods plus the method itself, then checks whether the two sets
   * overlap.
   */
  private static boolean haveCommonSuperMethod(@NotNull Method m1, @NotNull Method m2) {
    Set<Method> superMethods1 = new HashSet<>();
    Set<Method> superMethods2 = new HashSet<>();
    PhpClassHierarchyUtils.processSuperMethods(m1, (classMember, subClass, baseClass) -> {
      // processSuperMethods only reports Method members for a Method.
      superMethods1.add(classMember);
      return true;
    });
    PhpClassHierarchyUtils.processSuperMethods(m2, (classMember, subClass, baseClass) -> {
      superMethods2.add(classMember);
      return true;
    });
    // Adding each method to its own set makes a direct override count: if m2 is a super method of
    // m1, m2 is in both sets.
    superMethods1.add(m1);
    superMethods2.add(m2);
    // retainAll turns the first set into the intersection; it is a local copy, so nothing outside
    // is changed.
    superMethods1.retainAll(superMethods2);

    return !superMethods1.isEmpty();
  }
}
