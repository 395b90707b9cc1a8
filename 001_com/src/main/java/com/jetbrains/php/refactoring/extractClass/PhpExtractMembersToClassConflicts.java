/*
 * Collects the conflicts that block or change an extract-class refactoring and records each one in
 * the inherited myConflicts map, keyed by the element at fault.
 * checkNonMovedMembersInsideMovedMembers walks the body of each selected method with a recursive
 * visitor. It flags references to non-public constants, methods and fields that the moved code
 * would reach across the class boundary. For fields, the outcome depends on myGenerateAccessors
 * and on the getter and setter predicates below. checkConstructor flags constructors that cannot
 * take the delegate property initialization. Both checks read only the constructor arguments and
 * add to the same map.
 */
package com.jetbrains.php.refactoring.extractClass;

import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.move.member.PhpAbstractMemberConflicts;

import java.util.Collection;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpExtractMembersToClassConflicts extends PhpAbstractMemberConflicts {
  /**
   * Members chosen for extraction; it decides which methods are scanned and whether a referenced
   * method or field moves along with them.
   */
  private final Collection<PhpClassMember> mySelectedMembers;
  private final PhpClass myFromClass;
  /**
   * When true, field checks look only at write shapes that accessors cannot express; when false,
   * they require existing getters or setters in the source class.
   */
  private final boolean myGenerateAccessors;

  public PhpExtractMembersToClassConflicts(Collection<PhpClassMember> selectedMembers, final PhpClass fromClass,
                                           boolean generateAccessors) {
    mySelectedMembers = selectedMembers;
    myFromClass = fromClass;
    myGenerateAccessors = generateAccessors;
  }

  public void checkNonMovedMembersInsideMovedMembers() {
    for (PhpClassMember it : mySelectedMembers) {
      // Only methods have bodies to scan, so selected fields and constants are skipped here.
      if (it instanceof Method method) {
        method.accept(new PhpRecursiveElementVisitor() {
          @Override
          public void visitPhpClassConstantReference(ClassConstantReference classConstantReference) {
            super.visitPhpClassConstantReference(classConstantReference);
            // tryCast yields null for anything that is not a ClassConstImpl, including an
            // unresolved reference, so only resolved non-public constants are reported.
            ClassConstImpl resolvedConstant = ObjectUtils.tryCast(classConstantReference.resolve(), ClassConstImpl.class);
            if (resolvedConstant != null && !resolvedConstant.getModifier().isPublic()) {
              myConflicts.putValue(classConstantReference, PhpBundle.message(
                "refactoring.extract.class.conflicts.method.0.depends.on.1.constant.2", it.getName(),
                resolvedConstant.getModifier().getAccess().toString(), resolvedConstant.getName()));
            }
          }

          @Override
          public void visitPhpFieldReference(FieldReference fieldReference) {
            super.visitPhpFieldReference(fieldReference);
            PsiElement resolvedFieldDeclaration = fieldReference.resolve();
            // && binds tighter than ||, so the init-place test applies only to the fake element: a
            // dynamically declared field is always flagged, and a fake one is flagged unless it is
            // initialized in the constructor.
            if (resolvedFieldDeclaration instanceof FieldReferenceImpl.DynamicallyDeclaredField || 
                resolvedFieldDeclaration instanceof PhpClassImpl.MyRenamableFakePsiElement && 
                    ((PhpClassImpl.MyRenamableFakePsiElement)resolvedFieldDeclaration).getInitPlace() != PhpClass.PhpDynamicFieldInitPlace.CONSTRUCTOR) {
              myConflicts.putValue(fieldReference, PhpBundle.message(
                "refactoring.extract.class.conflicts.extract.class.refactoring.is.not.supported.for.dynamically.declared.properties.usages"));
            }

            // Dynamic and fake declarations are not Field instances, so tryCast returns null and
            // they skip the visibility checks below.
            Field resolvedField = ObjectUtils.tryCast(resolvedFieldDeclaration, Field.class);
            if (resolvedField != null && !resolvedField.getModifier().isPublic()) {
              // With generated accessors, writes inside destructuring targets or nested
              // assignments are reported as unsupported, and plain reads and writes are allowed.
              if (myGenerateAccessors) {
                if (PhpExtractMembersToClassConflicts.isInsideArrayDestructuringExpression(fieldReference)) {
                  myConflicts.putValue(fieldReference, PhpBundle.message(
                    "refactoring.extract.class.conflicts.using.write.access.for.non.public.properties.in.array.destructuring.expressions.is.not.supported.in.extract.class.refactoring"));
                }
                if (PhpExtractMembersToClassConflicts.isInsideMultipleAssignmentExpression(fieldReference)) {
                  myConflicts.putValue(fieldReference, PhpBundle.message(
                    "refactoring.extract.class.conflicts.using.write.access.for.non.public.properties.in.multiple.assignment.expressions.in.extract.class.refactoring"));
                }
              }
              else {
                // Without accessors, a read needs a getter to already exist; a write is left to
                // the setter check below.
                if (!fieldReference.isWriteAccess() && noNeededGetterFoundCase(resolvedField, method)) {
                  myConflicts.putValue(fieldReference,
                                       PhpBundle.message("refactoring.extract.class.conflicts.method.0.depends.on.property.1.which.needs.getters.in.2", it.getName(), resolvedField.getName(),
                                                         myFromClass.getName()));
                }
                if (noNeededSetterFoundCase(fieldReference, resolvedField, method)) {
                  myConflicts.putValue(fieldReference,
                                       PhpBundle.message("refactoring.extract.class.conflicts.method.0.depends.on.property.1.which.needs.setters.in.2", it.getName(), resolvedField.getName(),
                                                         myFromClass.getName()));
                }
              }
            }
          }

          @Override
          public void visitPhpMethodReference(MethodReference reference) {
            super.visitPhpMethodReference(reference);
            Method resolvedMethod = ObjectUtils.tryCast(reference.resolve(), Method.class);
            // A non-public method is no conflict when it is itself selected, because it moves with
            // the caller.
            if (resolvedMethod != null && !resolvedMethod.getModifier().isPublic() && !mySelectedMembers.contains(resolvedMethod)) {
              myConflicts.putValue(reference, PhpBundle.message(
                "refactoring.extract.class.conflicts.method.0.depends.on.1.method.2", it.getName(), resolvedMethod.getAccess().toString(),
                resolvedMethod.getName()));
            }
          }
        });
      }
    }
  }

  /**
   * Takes the nearest enclosing assignment and then the assignment around it. For $a = $this->f =
   * 5 the inner assignment is $this->f = 5 and the outer one is $a = ..., so the result is true.
   */
  public static boolean isInsideMultipleAssignmentExpression(FieldReference fieldReference) {
    PsiElement assignmentExpression = PhpPsiUtil.getParentOfClass(fieldReference, AssignmentExpression.class);
    AssignmentExpression parentAssignmentExpression = PhpPsiUtil.getParentOfClass(assignmentExpression, AssignmentExpression.class);
    return parentAssignmentExpression != null;
  }

  /**
   * True only when the field is one of the destructuring targets, as in [$this->f, $b] = $arr; a
   * field on the right-hand side gives false.
   */
  public static boolean isInsideArrayDestructuringExpression(FieldReference fieldReference) {
    MultiassignmentExpression arrayDestructuringExpression = PhpPsiUtil.getParentOfClass(fieldReference, MultiassignmentExpression.class);
    return arrayDestructuringExpression != null && arrayDestructuringExpression.getVariables().contains(fieldReference);
  }

  /**
   * Only non-static members need the delegate property initialized in a constructor, so an
   * all-static selection skips both checks.
   */
  void checkConstructor() {
    if (hasDynamicMembers(mySelectedMembers)) {
      Method ownConstructor = myFromClass.getOwnConstructor();
      if (isConstructorWithoutBody(ownConstructor)) {
        myConflicts.putValue(ownConstructor,
                             PhpBundle.message("refactoring.extract.class.conflicts.unable.to.add.delegate.property.initialization.to.constructor"));
      }
      // getConstructor may return a constructor that comes from a trait, which is flagged because,
      // per the message, the trait constructor will be overridden.
      Method constructor = myFromClass.getConstructor();
      if (constructor != null) {
        PhpClass constructorContainingClass = constructor.getContainingClass();
        if (constructorContainingClass != null && constructorContainingClass.isTrait()) {
          myConflicts
            .putValue(constructor, PhpBundle.message("refactoring.extract.class.conflicts.unable.to.add.delegate.property.initialization." +
                                                     "to.constructor.trait.constructor.will.be.overridden"));
        }
      }
    }
  }

  /**
   * A PHPDoc-declared method or an abstract constructor has no body to insert the initialization
   * into; a null constructor gives false.
   */
  private static boolean isConstructorWithoutBody(Method ownConstructor) {
    return ownConstructor instanceof PhpDocMethod || ownConstructor != null && ownConstructor.isAbstract();
  }

  /**
   * True only when a moved method reads a field that stays in the source class and no getter for
   * that field exists.
   */
  public boolean noNeededGetterFoundCase(@NotNull Field resolvedField, Method method) {
    if (readAccessFromInitialClass(resolvedField, method)) {
      return new PhpAccessorsGenerator(resolvedField).findGetters().length == 0;
    }
    else {
      return false;
    }
  }

  /**
   * The field must be declared in the source class and stay there, while the accessing method
   * moves.
   */
  public boolean readAccessFromInitialClass(@NotNull Field resolvedField, @NotNull Method method) {
    return (myFromClass.getFields().contains(resolvedField) &&
            mySelectedMembers.contains(method) &&
            !mySelectedMembers.contains(resolvedField));
  }

  /**
   * Mirrors the getter check, but for write access, and looks for setters.
   */
  public boolean noNeededSetterFoundCase(@NotNull FieldReference fieldReference, @NotNull Field resolvedField,
                                         @NotNull Method method) {
    if (isWriteAccessFromInitialClass(fieldReference, resolvedField, method)) {
      return new PhpAccessorsGenerator(resolvedField).findSetters().length == 0;
    }
    else {
      return false;
    }
  }

  /**
   * A null field gives false before any collection lookup, as the contract states.
   */
  @Contract("_, null, _ -> false")
  public boolean isWriteAccessFromInitialClass(@NotNull FieldReference fieldReference, @Nullable Field resolvedField,
                                               @NotNull Method method) {
    return fieldReference.isWriteAccess() &&
           resolvedField != null &&
           myFromClass.getFields().contains(resolvedField) &&
           mySelectedMembers.contains(method) &&
           !mySelectedMembers.contains(resolvedField);
  }

  /**
   * Any non-static member is enough; an empty collection gives false.
   */
  static boolean hasDynamicMembers(@NotNull Collection<PhpClassMember> selectedMembersList) {
    return selectedMembersList.stream()
      .anyMatch(it -> !it.getModifier().isStatic());
  }
}
