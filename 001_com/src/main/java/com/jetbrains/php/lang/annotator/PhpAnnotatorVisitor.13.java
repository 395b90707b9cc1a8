package com.jetbrains.php.lang.annotator;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.QuickFix;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModCommandService;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBaseMemberReference;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpParametersDefaultValueMatchersIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.mockery.PhpMockeryTypeInferenceUtil;
import java.util.List;
import java.util.Set;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  private static boolean matchesDefaultValue(PsiElement defaultValue, PhpParametersDefaultValueMatchersIndex.PhpParameterDefaultValueMatcher matcher) {
    return matcher.matches(defaultValue);
  }

  /**
   * Hierarchy-walk filter: returning false stops the walk. Meeting a method declared in \UnitEnum
   * or \BackedEnum records that in the ref and halts; any other method lets the walk continue.
   */
  private static boolean enumInterfaceMethodFilter(final Ref<Boolean> overriddenFromEnumInterface, Method m, PhpClass subClass, PhpClass superClass) {
    final PhpClass containingClass = m.getContainingClass();
    if(containingClass != null && ("\\UnitEnum".equals(containingClass.getFQN()) || "\\BackedEnum".equals(containingClass.getFQN()))) {
      overriddenFromEnumInterface.set(true);
      return false;
    }
    return true;
  }

  /**
   * Stops at the first non-constant field and records it in res; constants are skipped so the walk
   * goes on.
   */
  private static boolean nonConstantPropertyFilter(final Ref<Boolean> res, Field f, PhpClass subClass, PhpClass superClass) {
    if (!f.isConstant()) {
      res.set(true);
      return false;
    }
    return true;
  }

  /**
   * Walk filter that sets commonSuper[0] once clazz2 equals clazz, or is a known superclass that
   * itself declares methodName. Returning the negation stops the walk as soon as the flag is set.
   */
  private static boolean commonSuperFilterWithMethod(PhpClass clazz, final Set<PhpClass> superClasses, String methodName, boolean[] commonSuper, PhpClass clazz2) {
    // The helper object class is skipped without touching the flag, so it never counts as a common
    // super.
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", clazz2.getFQN())) return true;

    if (PhpClassHierarchyUtils.classesEqual(clazz, clazz2) ||
        (superClasses.contains(clazz2) && clazz2.findOwnMethodByName(methodName) != null)) {
      commonSuper[0] = true;
    }
    return !commonSuper[0];
  }

  
  /**
   * Collects every visited class into superClasses while looking for clazz. The add happens even
   * on the matching step, so the set includes clazz itself when the walk stops.
   */
  private static boolean commonSuperFilter(PhpClass clazz, boolean[] commonSuper, Set<PhpClass> superClasses, PhpClass clazz2) {
    // Skipped before the add, so the helper object class never enters superClasses.
    if (PhpLangUtil.equalsClassNames("\\___PHPSTORM_HELPERS\\object", clazz2.getFQN())) return true;

    if (PhpClassHierarchyUtils.classesEqual(clazz, clazz2)) commonSuper[0] = true;
    superClasses.add(clazz2);
    return !commonSuper[0];
  }

  
  private static boolean isSuperClassOfUsage(PhpClass clazz, PhpClass clazz2) {
    return PhpClassHierarchyUtils.isSuperClass(clazz, clazz2, true);
  }

  private static boolean isNotMockeryMember(PhpClassMember member) {
    return !PhpMockeryTypeInferenceUtil.isMockeryNamespace(member.getFQN());
  }

  private static boolean hasMagicForClass(PhpBaseMemberReference reference, PhpClassMember resolvedMember, PhpExpression classReference, String magic, PhpClass c) {
    return hasMagic(reference, resolvedMember, classReference, c, magic);
  }

  /**
   * Identity comparison, not equality: only the very same Method instance sets res and stops the
   * walk.
   */
  private static boolean isSameMethod(Method method, final Ref<Boolean> res, Method m, PhpClass subClass, PhpClass baseClass) {
    if (m == method) {
      res.set(true);
      return false;
    }
    return true;
  }

  /**
   * Assumes classReference is a ClassReference; any other expression type throws
   * ClassCastException.
   */
  private static boolean isAvailableAbstractCall(PhpExpression classReference, Method containingMethod, PsiElement r) {
    return isAvailableForCallAbstractMethodInsideHierarchy((ClassReference) classReference, r, containingMethod);
  }

  private static boolean isReferencedToContainingClass(String containingClassFQN, String t) {
    return isReferencedToCurrentClass(t, containingClassFQN);
  }

  private static boolean isRenamableFakeField(Field field) {
    return field instanceof PhpClassImpl.MyRenamableFakePsiElement;
  }

  private static boolean isPhpDocProperty(Field field) {
    return field instanceof PhpDocProperty;
  }

  private static boolean isNonReferenceExpression(PsiElement condition) {
    return condition instanceof PhpExpression && !(condition instanceof ClassReference);
  }

  /**
   * The cast requires every fix passed here to be a LocalQuickFix.
   */
  private static ModCommandAction unwrapFix(QuickFix qf) {
    return ModCommandService.getInstance().unwrap((LocalQuickFix) qf);
  }

  /**
   * Casts containingFile to PhpFile, so it must only be called for PHP files.
   */
  private static boolean hasIncompatibleOptionalArgument(PsiFile containingFile, List<PsiElement> callParams, com.jetbrains.php.lang.psi.elements.Function function) {
    return hasOptionalArgumentWithIncompatibleDefaultType((PhpFile) containingFile, function, callParams);
  }

  private static boolean hasNameIdentifier(PsiElement parameter) {
    return ParameterListImpl.getNameIdentifier(parameter) != null;
  }

  // The value's grandparent is the array hash element when the entry has an explicit key
  private static boolean isKeyedEntryValue(PhpPsiElement value) {
    // Both getParent calls must be non-null. For a value without an explicit key the grandparent
    // is not an ArrayHashElement, and the result is false.
    return value.getParent().getParent() instanceof ArrayHashElement;
  }

  /**
   * Pairs the access level of a resolved member with the access available at the usage site, plus
   * an optional magic method name on the resolved class. PUBLIC is the shared case where both are
   * public and no magic method is involved.
   */
  private static class PhpResolvedElementAccessDescriptor {
    static final PhpResolvedElementAccessDescriptor PUBLIC =
      new PhpResolvedElementAccessDescriptor(PhpModifier.Access.PUBLIC, PhpModifier.Access.PUBLIC, null);
    @NotNull
    private final PhpModifier.Access myResolvedElementAccess;
    @NotNull
    private final PhpModifier.Access myAccessibleInContextAccess;
    @Nullable
    private final String myResolvedClassMagicMethodName;

    private PhpResolvedElementAccessDescriptor(PhpModifier.@NotNull Access resolvedElementAccess,
                                               PhpModifier.@NotNull Access accessibleInContextAccess,
                                               @Nullable String resolvedClassMagicMethodName) {
      myResolvedElementAccess = resolvedElementAccess;
      myAccessibleInContextAccess = accessibleInContextAccess;
      myResolvedClassMagicMethodName = resolvedClassMagicMethodName;
    }
  }
}
