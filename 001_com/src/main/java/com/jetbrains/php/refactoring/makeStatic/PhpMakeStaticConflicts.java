/*
 * Collects conflict messages for the make-method-static refactoring into the inherited myConflicts
 * map, keyed by the PSI element each message concerns. Each check method covers one source of
 * trouble: methods overriding the target, the chosen settings, outside usages of the method, and
 * references inside the method body and its doc comment. The settings decide what counts as a
 * conflict, chiefly whether the object or selected fields are passed to the static method.
 * Unresolved references such as static::class inside the body are reported as late static binding.
 */
package com.jetbrains.php.refactoring.makeStatic;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;
import com.jetbrains.php.refactoring.PhpMemberDocVisitor;
import com.jetbrains.php.refactoring.move.member.PhpAbstractMemberConflicts;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpMakeStaticConflicts extends PhpAbstractMemberConflicts {

  /**
   * The method being made static; checkSettings uses it to name the method in field-reference
   * messages.
   */
  final Method myMethod;

  public PhpMakeStaticConflicts(Method method) {
    myMethod = method;
  }

  public void checkOverriding(final Method method) {
    // Ref lets the lambda record a result; it starts false and turns true at the first overriding
    // method found.
    final Ref<Boolean> ans = new Ref<>();
    ans.set(false);
    PhpClassHierarchyUtils.processOverridingMethods(method, (classMember, subClass, baseClass) -> {
      ans.set(true);
      // Returning false stops the hierarchy walk, since one overriding method is enough to report
      // the conflict.
      return false;
    });
    if (ans.get()) {
      String functionText = PhpFunctionCodeGenerator.CALL.generate(method);
      myConflicts.putValue(method, PhpBundle.message("refactoring.make.method.static.method.is.overridden", functionText));
    }
  }

  public void checkSettings(final PhpMakeStaticSettings settings) {
    // When the method needs its object but the object will not be passed, each call and each
    // variable from the settings data becomes a conflict.
    if (settings.isObjectNeeded() && !settings.isPassedByObject()) {
      final List<MemberReference> calls = settings.getCalls();
      for (MemberReference it : calls) {
        myConflicts.putValue(it, PhpBundle.message("refactoring.make.method.static.dynamic.method.call.found", it.getText()));
      }
      for (Variable it : settings.getData().getVariables()) {
        myConflicts.putValue(it, PhpBundle.message("refactoring.make.method.static.this.found"));
      }
    }
    // Without the object, a field's references are reported unless fields are passed and that
    // field's info is marked for passing.
    if (!settings.isPassedByObject()) {
      for (PhpMakeStaticParameterInfo info : settings.getData().getParameterInfo()) {
        if (!settings.isPassedByFields() || !info.passAsParameter) {
          for (FieldReference fieldRef : info.fieldReferences) {
            myConflicts.putValue(fieldRef, PhpBundle.message("refactoring.make.method.static.object.is.needed",
                                                   RefactoringUIUtil.getDescription(myMethod, false), info.getName()));
          }
        }
      }
    }
  }

  public void checkUsagesForConflicts(UsageInfo @NotNull [] usages, PhpMakeStaticSettings settings) {
    for (UsageInfo it : usages) {
      PsiElement usageElement = it.getElement();
      // Only member-reference usages are checked; any other usage is skipped.
      if (usageElement instanceof MemberReference memberReference) {
        final Method usingMethod = PhpPsiUtil.getParentOfClass(memberReference, Method.class);
        // A usage inside a static method is reported as a call from static context.
        if (usingMethod != null && usingMethod.isStatic()) {
          myConflicts.putValue(memberReference, PhpBundle.message("refactoring.make.method.static.method.calls.found.in.static.context"));
        }
        if (settings.isPassedByFields()) {
          for (PhpMakeStaticParameterInfo info : settings.getSelectedParameterInfos()) {
            if (info.passAsParameter) {
              final PhpClass containingClass = settings.getMethod().getContainingClass();
              // A private field is reported when the usage's enclosing class differs from the
              // method's class, which includes a usage outside any class when the method has a
              // class.
              if (info.field.getModifier().isPrivate()) {
                final PhpClass clazz = PhpPsiUtil.getParentOfClass(memberReference, PhpClass.class);
                if (clazz != containingClass) {
                  // The message is keyed on the field, not the usage, so several usages add
                  // messages under the same field.
                  myConflicts
                    .putValue(info.field, PhpBundle.message("refactoring.make.method.static.private.field.is.not.accessible",
                                                                   RefactoringUIUtil.getDescription(info.field, false)));
                }
              }
              if (info.field.getModifier().isProtected()) {
                final PhpClass clazz = PhpPsiUtil.getParentOfClass(memberReference, PhpClass.class);
                // A protected field is always reported for a usage outside any class; otherwise
                // only when the method's class is known, differs from the usage's class and the
                // isSuperClass check between them fails.
                if (clazz == null ||
                    (containingClass != null &&
                     !PhpClassHierarchyUtils.isSuperClass(containingClass, clazz, true) &&
                     containingClass != clazz)) {
                  myConflicts.putValue(info.field, PhpBundle.message("refactoring.make.method.static.protected.field.is.not.accessible",
                                                                   RefactoringUIUtil.getDescription(info.field, false)));
                }
              }
            }
          }
        }
      }
    }
  }

  public void checkInternalReferences(Method method, final PhpMakeStaticSettings settings) {
    // Doc comment references are checked by PhpMemberDocVisitor, which writes into the same
    // conflict map.
    PhpDocComment comment = method.getDocComment();
    if (comment != null) {
      comment.accept(new PhpMemberDocVisitor(myConflicts));
    }
    // Each visit method calls super so the walk still descends into nested elements.
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
        // A field write is reported whenever the object is not passed, whatever the field settings
        // are.
        if (!settings.isPassedByObject() && (fieldReference.isWriteAccess())) {
          getConflicts().putValue(fieldReference, PhpBundle.message("refactoring.make.method.static.writeAccess", fieldReference.getText()));
        }
        processMemberReference(fieldReference);
        super.visitPhpFieldReference(fieldReference);
      }

      @Override
      public void visitPhpClassConstantReference(ClassConstantReference constantReference) {
        processMemberReference(constantReference);
        super.visitPhpClassConstantReference(constantReference);
      }

      @Override
      public void visitPhpClassReference(ClassReference constantReference) {
        // Class references go to the inherited processClassReference instead of
        // processMemberReference.
        processClassReference(constantReference);
        super.visitPhpClassReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        processMemberReference(reference);
        super.visitPhpMethodReference(reference);
      }
    });
  }

  private void processMemberReference(@NotNull MemberReference reference) {
    final PsiElement resolvedMember = reference.resolve();
    final PsiElement lastChild = reference.getLastChild();

    // Only an unresolved reference whose last token is the class keyword is considered, as in
    // static::class.
    if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
      PsiElement firstChild = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.kwSTATIC);
      // A message is added only when a static keyword child exists and no conflict is yet recorded
      // under it.
      if (firstChild != null && getConflicts().get(firstChild).isEmpty()) {
        getConflicts().putValue(PhpPsiUtil.getChildOfType(firstChild, PhpTokenTypes.kwSTATIC),
                                PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                                     reference.getText(), RefactoringUIUtil.getDescription(reference, true)));
      }
    }
  }
}
