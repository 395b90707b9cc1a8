/*
 * Finds and reports what could go wrong when PHP class members are moved from one class to
 * another. The static getValidationResult builds a dialog message from name, target-kind,
 * duplicate, enum-case, inheritance and visibility checks. The instance check methods work with
 * the source class, target class and selected members set in the constructor. Each adds messages
 * to the inherited conflicts multimap, keyed by the PSI element at fault. checkInternalReferences
 * walks one method body and sends class references through processClassReference and member
 * references through its own reference handler, so the conflicts recorded for moved code gather in
 * one place.
 */
package com.jetbrains.php.refactoring.move.member;

import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.hierarchy.PhpHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.refactoring.PhpMemberDocVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMoveMemberConflicts extends PhpAbstractMemberConflicts {
  /**
   * Members being moved; the reference checks skip any of them, since they travel with the method.
   */
  protected final Collection<PhpClassMember> mySelectedMembers;
  /**
   * Class the members leave; the hiding, trait and anonymous-class checks compare against it.
   */
  protected final PhpClass myFromClass;
  protected final PhpClass myTargetClass;

  /**
   * The constructor only stores the three values, so every check method reads the same source,
   * target and selection.
   */
  public PhpMoveMemberConflicts(Collection<PhpClassMember> members,
                                PhpClass fromClass,
                                PhpClass targetClass) {
    mySelectedMembers = members;
    myFromClass = fromClass;
    myTargetClass = targetClass;
  }

  /**
   * Returns the message for the first member that is not public and stops scanning there, so at
   * most one member is named; returns null when all members are public or the collection is empty.
   */
  protected static String validateMemberInfo(Collection<? extends PhpClassMember> members) {
    for (PhpClassMember it : members) {
      if (!it.getModifier().isPublic()) {
        return PhpBundle.message("refactoring.move.members.member.will.change.visibility.to.public", it.getName());
      }
    }
    return null;
  }

  @NlsContexts.DialogMessage
  @Nullable
  protected static String getValidationResult(@NotNull Collection<? extends PhpClass> classes,
                                              @NotNull String destClassText,
                                              @NotNull PhpClass fromClass,
                                              @NotNull Collection<? extends PhpClassMember> selectedMembers,
                                              boolean inTimeValidation,
                                              boolean moveConstantsAsEnum) {
    // Messages build up in this order, and the in-time duplicate check below looks at whether the
    // list is still empty.
    List<String> validationResults = new ArrayList<>();
    final String validateClassNames = PhpMoveMemberDialog.validateClassNames(fromClass, destClassText, classes);
    if (validateClassNames != null) {
      validationResults.add(validateClassNames);
    }

    // The interface and enum target checks run only for exactly one candidate class; with zero or
    // several matches, only the class-name result can appear.
    if (classes.size() == 1) {
      final PhpClass toClass = classes.iterator().next();
      final String constToInterface = constToInterface(selectedMembers, toClass);
      if (constToInterface != null) {
        validationResults.add(constToInterface);
      }
      final String propertyToEnum = propertyToEnum(selectedMembers, toClass);
      if (propertyToEnum != null) {
        validationResults.add(propertyToEnum);
      }
    }

    if (inTimeValidation) {
      if (classes.size() == 1) {
        final PhpClass toClass = classes.iterator().next();
        for (PhpClassMember it : selectedMembers) {
          final String alreadyContainsMethodMessage = alreadyContainsMethodMessage(toClass, fromClass, it);
          // The duplicate-or-hide message is added only while nothing else has been collected.
          // Once one is added the list is no longer empty, so at most one such message appears,
          // and none if a name, interface or enum problem came first.
          if (alreadyContainsMethodMessage != null && validationResults.isEmpty()) {
            validationResults.add(alreadyContainsMethodMessage);
          }
          if (moveConstantsAsEnum) {
            String alreadyContainsCase = alreadyContainsCaseMessage(toClass, it);
            if (alreadyContainsCase != null) {
              validationResults.add(alreadyContainsCase);
            }
          }
          if (it instanceof Method method) {
            // Superclass, interfaces and traits are read for each selected method; they feed the
            // checks on what the base method came from.
            final PhpClass superClass = fromClass.getSuperClass();
            final PhpClass[] superInterfaces = fromClass.getImplementedInterfaces();
            final PhpClass[] traits = fromClass.getTraits();

            // baseMethod is the method of that name found above fromClass; without one, no
            // inheritance message is produced for this member.
            final Method baseMethod = PhpHierarchyUtils.findMethodInSuperClasses(fromClass, method);
            PhpClass implementedInterface = null;
            PhpClass implementedTrait = null;
            if (baseMethod != null) {
              // Each matching interface overwrites implementedInterface, so the last match in
              // getImplementedInterfaces order is reported; the same holds for traits below.
              for (PhpClass superInterface : superInterfaces) {
                final PhpClass containingClass = baseMethod.getContainingClass();
                if (containingClass != null && containingClass.equals(superInterface)) {
                  implementedInterface = superInterface;
                }
              }

              for (PhpClass traitIt : traits) {
                final PhpClass containingClass = baseMethod.getContainingClass();
                if (containingClass != null && containingClass.equals(traitIt)) {
                  implementedTrait = traitIt;
                }
              }
              // The message describes the direct superclass, even when the abstract base method is
              // declared higher up.
              if (superClass != null && baseMethod.isAbstract()) {
                validationResults
                  .add(PhpBundle.message("refactoring.move.members.method.implements.abstract.method", RefactoringUIUtil.getDescription(method, false),
                                         RefactoringUIUtil.getDescription(superClass, true)));
              }
              if (implementedInterface != null) {
                validationResults
                  .add(PhpBundle.message("refactoring.move.members.method.implements.method.in", RefactoringUIUtil.getDescription(method, false),
                                                          RefactoringUIUtil.getDescription(implementedInterface, true)));
              }
              if (implementedTrait != null) {
                validationResults
                  .add(PhpBundle.message("refactoring.move.members.method.implements.method.in", RefactoringUIUtil.getDescription(method, false),
                                         RefactoringUIUtil.getDescription(implementedTrait, true)));
              }
            }
          }
        }
      }
      // The visibility result is appended even when it is null.
      validationResults.add(validateMemberInfo(selectedMembers));
    }

    return createMessage(validationResults);
  }

  @Nullable
  private static String constToInterface(Collection<? extends PhpClassMember> selectedMembers, PhpClass toClass) {
    // An interface target accepts only a selection that PhpMoveMemberDialog.constantsOnly
    // approves; any other member in the selection blocks the move.
    if (toClass.isInterface() && !PhpMoveMemberDialog.constantsOnly(selectedMembers)) {
      return PhpBundle.message("refactoring.move.members.only.constants.can.be.moved.to.interface");
    }
    return null;
  }

  private static String propertyToEnum(Collection<? extends PhpClassMember> selectedMembers, PhpClass toClass) {
    // Enum targets reject any field that is not a constant, so moving a single property into an
    // enum gives this message.
    if (toClass.isEnum() && ContainerUtil.exists(selectedMembers, it -> it instanceof Field && !PhpMoveMemberDialog.isConstant(it))) {
      return PhpBundle.message("refactoring.move.members.properties.can.not.be.moved.to.enum");
    }
    return null;
  }

  private static String alreadyContainsCaseMessage(@NotNull PhpClass targetEnum, PhpNamedElement member) {
    // Only class constants can clash with enum cases; methods and properties fall through to null.
    if (member instanceof Field field && ((Field)member).isConstant()) {
      Set<String> names = ContainerUtil.map2Set(targetEnum.getEnumCases(), PhpNamedElement::getName);
      Collection<PhpEnumCase.PhpDefaultValueDescriptor> descriptors = ContainerUtil.map(targetEnum.getEnumCases(), PhpEnumCase::getDefaultValueDescriptor);
      String description = RefactoringUIUtil.getDescription(targetEnum, false);
      String classConstName = member.getName();
      // Names are checked before values, so a constant that clashes on both gets only the name
      // message.
      if (names.contains(classConstName)) {
        return PhpBundle.message("refactoring.move.members.enum.0.already.contains.case.with.name.0",
                                 description, classConstName);
      }
      PsiElement classConstValue = field.getDefaultValue();
      // A value clash means some case descriptor reports MATCHES for the constant's default value;
      // null descriptors are skipped. For example, moving const A = 1 into an enum whose case B
      // has a value descriptor matching 1 returns the value message quoting "1".
      if (classConstValue != null && ContainerUtil.exists(descriptors, it -> it != null && it.match(classConstValue) == PhpEnumCase.MatchResult.MATCHES)) {
        return PhpBundle.message("refactoring.move.members.enum.0.already.contains.case.with.value.1",
                                 description, classConstValue.getText());
      }
    }
    return null;
  }

  public void checkUsagesForConflicts(UsageInfo @NotNull [] usages) {
    // Usages whose element is null are skipped; an element may get both of the checks below.
    for (UsageInfo usage : usages) {
      final PsiElement element = usage.getElement();
      if (element == null) {
        continue;
      }
      // A string literal usage is a callback that names the member by text, which the refactoring
      // cannot follow. The message quotes the enclosing statement or parameter, or an empty string
      // if there is none.
      if (element instanceof StringLiteralExpression) {
        final PhpPsiElement statement = getStatementOrParameter(element);
        String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.callback.found",
                                           statement != null ? statement.getText() : "",
                                           RefactoringUIUtil.getDescription(element, true));
        myConflicts.putValue(element, message);
      }
      final PsiElement child = element.getFirstChild();
      // A usage whose first child is a class reference starting with the static keyword is late
      // static binding. That conflict is keyed on the class reference child, not on the usage
      // element.
      if (child instanceof ClassReference) {
        if (PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.kwSTATIC)) {
          final PsiElement statement = element.getParent();
          String message = PhpBundle.message("refactoring.move.members.unable.to.resolve.usage.late.static.binding.detected",
                                             (statement == null ? "" : statement.getText()),
                                             RefactoringUIUtil.getDescription(element, true));
          myConflicts.putValue(child, message);
        }
      }
    }
  }

  @Nullable
  private static PhpPsiElement getStatementOrParameter(@NotNull PsiElement element) {
    // Walks up from the element itself, since the false argument includes it, to the nearest
    // statement or parameter.
    return PhpPsiUtil.getParentByCondition(element, false, it -> it instanceof Statement || (it instanceof Parameter));
  }

  @Override
  public void processClassReference(ClassReference classRef) {
    // The superclass handler runs first, so its own conflict for this reference, if any, makes the
    // self check below add nothing.
    super.processClassReference(classRef);
    // self inside an anonymous class cannot be kept pointing to that class after the move
    final String name = classRef.getName();
    // PHP keywords are case-insensitive, so SELF and Self also match. The check applies only when
    // the source class is anonymous, where self cannot keep pointing to that class after the move.
    if (name != null
        && myFromClass.isAnonymous()
        && name.equalsIgnoreCase("self")
        && getConflicts().get(classRef).isEmpty()) {
      getConflicts().putValue(classRef, PhpBundle.message("refactoring.move.members.self.from.anonymous.class",
                                                          classRef.getText(), RefactoringUIUtil.getDescription(classRef, true)));
    }
  }

  public void checkInternalReferences(final @NotNull Method method) {
    final MultiMap<String, PhpReference> usedMembers = new MultiMap<>();

    // The doc comment gets its own visitor, and its findings go straight into myConflicts, apart
    // from the body walk.
    final PhpDocComment comment = method.getDocComment();
    if (comment != null) {
      comment.accept(new PhpMemberDocVisitor(myConflicts));
    }
    // Each overridden visit method handles its node and then calls super, so references nested
    // inside arguments or chained calls are visited as well.
    method.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpFieldReference(@NotNull FieldReference fieldReference) {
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
        processClassReference(constantReference);
        super.visitPhpClassReference(constantReference);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        processMemberReference(reference);
        super.visitPhpMethodReference(reference);
      }

      // Handles field, class-constant and method references the same way, by qualifier and
      // resolved target.
      private void processMemberReference(@NotNull MemberReference reference) {
        final PhpExpression classRef = reference.getClassReference();
        final PsiElement resolvedMember = reference.resolve();
        final PsiElement lastChild = reference.getLastChild();
        // An unresolved reference ending in the class keyword covers forms like static::class; the
        // conflict is keyed on the static token, and a token that already has a conflict gets no
        // second one.
        if (resolvedMember == null && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.kwCLASS)) {
          PsiElement firstChild = PhpPsiUtil.getChildOfType(reference, PhpTokenTypes.kwSTATIC);
          if (firstChild != null && getConflicts().get(firstChild).isEmpty()) {
            // The key here is the kwSTATIC token itself, the same key the isEmpty guard tested.
            getConflicts().putValue(firstChild,
                                    PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                          reference.getText(), RefactoringUIUtil.getDescription(reference, true)));
          }
        }

        if (resolvedMember != null) {
          final PhpClass resolvedClass = PhpPsiUtil.getParentOfClass(resolvedMember, PhpClass.class);


          // The static and accessibility checks below run only when the reference has a qualifier
          // that reports a name.
          if (classRef != null) {
            final String name = classRef.getName();
            if (name != null) {
              if (name.equalsIgnoreCase("static") && getConflicts().get(classRef).isEmpty()) {
                getConflicts()
                  .putValue(PhpPsiUtil.getChildOfType(classRef, PhpTokenTypes.kwSTATIC),
                            PhpBundle.message("refactoring.move.members.late.static.binding.detected",
                                              reference.getText(), RefactoringUIUtil.getDescription(resolvedMember, true)));
              }
              boolean contains = false;
              // Members in the selection move along with this method, so references to them cannot
              // become inaccessible and are exempt.
              for (PhpClassMember it : mySelectedMembers) {
                if (it.equals(resolvedMember)) {
                  contains = true;
                  break;
                }
              }
              // A member that stays behind is flagged when the target class could not reach it.
              // For example, a private helper of the source class is always flagged, and a
              // protected one is flagged unless its class is the target or is a superclass of the
              // target as PhpClassHierarchyUtils reports.
              if (!contains && resolvedMember instanceof PhpClassMember && !isAccessible(myTargetClass, (PhpClassMember)resolvedMember, resolvedClass)) {
                getConflicts().putValue(reference, PhpBundle.message("refactoring.move.members.is.not.accessible", reference.getText(),
                                                                     RefactoringUIUtil
                                                                       .getDescription(myTargetClass, true)));
              }
            }
          }
        }
      }
    });

    // Each entry maps a qualifier text to its references; a reference is checked only if
    // shouldBeMoved returns false, and the resolved member decides the message.
    for (Map.Entry<String, Collection<PhpReference>> referenceToMember : usedMembers.entrySet()) {
      for (PhpReference memberReference : referenceToMember.getValue()) {
        if (!shouldBeMoved(memberReference)) {
          final PhpClassMember member = (PhpClassMember)memberReference.resolve();
          if (member != null) {
            final String message = checkMemberAccess(referenceToMember.getKey(), member);
            if (message != null) {
              getConflicts().putValue(memberReference, message);
            }
          }
        }
      }
    }
  }

  public static boolean isAccessible(PhpClass targetClass, PhpClassMember member, PhpClass resolvedClass) {
    // Private members are never reachable from another class, whatever the target is.
    if (member.getModifier().isPrivate()) {
      return false;
    }

    if (member.getModifier().isProtected()) {
      // resolvedClass is used without a null check here, so callers reach this branch with the
      // member's containing class.
      return resolvedClass.equals(targetClass) || PhpClassHierarchyUtils.isSuperClass(resolvedClass, targetClass, true);
    }
    return true;
  }

  private boolean shouldBeMoved(@NotNull PhpReference member) {
    for (PhpClassMember info : mySelectedMembers) {
      // The reference is resolved again for each selected member, and its class FQN is compared
      // with the source class.
      final String referenceClassFQN = PhpMoveMemberProcessor.getClass(member.resolve()).getFQN();
      // A reference counts as moved only when both the member name and the owning class match the
      // selection.
      if (PhpLangUtil.equalsMethodNames(info.getName(), member.getNameCS()) && PhpLangUtil.equalsClassNames(referenceClassFQN, myFromClass.getFQN())) {
        return true;
      }
    }
    return false;
  }

  @Nullable
  protected String checkMemberAccess(@NotNull String classReference, @NotNull PhpClassMember member) {
    // A parent:: qualifier gets the softer "may not be accessible" message whatever the member's
    // visibility, because the target's parent may differ.
    if (PhpLangUtil.equalsClassNames("parent", classReference)) {
      return PhpBundle.message("refactoring.pull.up.may.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }
    else if (!PhpLangUtil.equalsClassNames(classReference, myFromClass.getNameCS()) && !member.getModifier().isPublic()) {
      return PhpBundle.message("refactoring.pull.up.will.not.be.accessible.in.the.target.class", RefactoringUIUtil.getDescription(member, true));
    }
    return null;
  }

  public void checkFinalMethods(@NotNull PhpClass targetClass) {
    for (PhpClassMember member : mySelectedMembers) {
      // Despite the method name, a conflict is reported whenever isAlreadyImplemented finds a
      // subclass of the target, other than the source, that declares its own member of that name.
      final PhpClass subClass = isAlreadyImplemented(myFromClass, targetClass, member);
      if (subClass != null) {
        getConflicts().putValue(member, PhpBundle.message("refactoring.move.member.method.is.overridden.in.a.sublclass",
                                                          RefactoringUIUtil.getDescription(member, false),
                                                          RefactoringUIUtil.getDescription(subClass, false)));
      }
    }
  }


  /**
   * Uses the stored target class; members that are not constants never produce a message here.
   */
  public void checkEnumCases() {
    for (PhpClassMember member : mySelectedMembers) {
      final String message = alreadyContainsCaseMessage(myTargetClass, member);
      if (message != null) {
        getConflicts().putValue(member, message);
      }
    }
  }

  /**
   * The target is passed in rather than taken from myTargetClass, so a caller may check against a
   * different class.
   */
  public void checkAlreadyDefinedMembers(@NotNull PhpClass targetClass) {
    for (PhpClassMember member : mySelectedMembers) {
      final String message = alreadyContainsMethodMessage(targetClass, myFromClass, member);
      if (message != null) {
        getConflicts().putValue(member, message);
      }
    }
  }

  public static String alreadyContainsMethodMessage(PhpClass targetClass, PhpClass fromClass, PhpPsiElement member) {
    final MethodNameConflictType containsMember = alreadyContainsMember(targetClass, member, fromClass);
    // DUPLICATE reuses the platform's "already contains" text; HIDE uses the PHP-specific hiding
    // text; NONE gives null.
    if (containsMember == MethodNameConflictType.DUPLICATE) {
      return RefactoringBundle
        .message("0.already.contains.a.1", RefactoringUIUtil.getDescription(targetClass, false), RefactoringUIUtil.getDescription(member, false));
    }
    else if (containsMember == MethodNameConflictType.HIDE) {
      return PhpBundle.message("refactoring.move.members.0.will.be.hidden.in.1", RefactoringUIUtil.getDescription(member, false),
                               RefactoringUIUtil.getDescription(targetClass, false));
    }
    return null;
  }

  enum MethodNameConflictType {
    NONE,
    HIDE,
    DUPLICATE
  }

  /**
   * A private member can never be hidden. A non-private one counts as hidden unless it is declared
   * in the source class itself; a member with no containing class also counts.
   */
  public static boolean hidesMember(PhpClassMember foundMember, PhpClass fromClass) {
    final PhpClass aClass = foundMember.getContainingClass();
    return !foundMember.getModifier().isPrivate() && (aClass == null || !aClass.equals(fromClass));
  }

  @NotNull
  private static MethodNameConflictType checkContains(PhpClassMember foundMember, PhpClassMember foundOwnMember, PhpClass fromClass) {
    MethodNameConflictType answer = MethodNameConflictType.NONE;
    // DUPLICATE overrides HIDE when the target declares its own member of that name. For example,
    // an inherited public foo from a parent other than the source gives HIDE, and an own foo gives
    // DUPLICATE.
    if (foundMember != null) {
      if (hidesMember(foundMember, fromClass)) {
        answer = MethodNameConflictType.HIDE;
      }
      if (foundOwnMember != null) {
        answer = MethodNameConflictType.DUPLICATE;
      }
    }
    return answer;
  }

  public static MethodNameConflictType alreadyContainsMember(PhpClass targetClass, PhpPsiElement member, PhpClass fromClass) {
    MethodNameConflictType answer = MethodNameConflictType.NONE;
    final String memberName = member.getName();
    if (member instanceof Field) {
      // The constant flag makes constants and properties search separate namespaces, so const X
      // and $X do not clash with each other.
      final Field foundField = targetClass.findFieldByName(memberName, ((Field)member).isConstant());
      Field foundOwnField = targetClass.findOwnFieldByName(memberName, ((Field)member).isConstant());
      answer = checkContains(foundField, foundOwnField, fromClass);
    }
    if (member instanceof Method) {
      final Method foundMethod = targetClass.findMethodByName(memberName);
      final Method foundOwnMethod = targetClass.findOwnMethodByName(memberName);
      answer = checkContains(foundMethod, foundOwnMethod, fromClass);
    }
    // A move into a subclass of the source, per isSuperClass, never conflicts. A trait moving into
    // a class that uses it clears only HIDE, so a real duplicate is still reported.
    if (PhpClassHierarchyUtils.isSuperClass(fromClass, targetClass, true) || (chekIfFromClassIsTraitInTargetClass(targetClass, fromClass) && answer != MethodNameConflictType.DUPLICATE)) {
      return MethodNameConflictType.NONE;
    }
    return answer;
  }

  private static boolean chekIfFromClassIsTraitInTargetClass(PhpClass targetClass, PhpClass fromClass) {
    // The target's directly used traits are searched for the source class, and only when the
    // source is itself a trait.
    return fromClass.isTrait() && ArrayUtil.contains(fromClass, targetClass.getTraits());
  }

  @Nullable
  public static PhpClass isAlreadyImplemented(@NotNull PhpClass fromClass, @NotNull PhpClass targetClass,
                                              @NotNull PhpPsiElement member) {
    PhpClass answer = null;

    final String memberName = member.getName();
    // Only methods are checked; fields always give null.
    if (member instanceof Method) {
      final Collection<PhpClass> subclasses = PhpClassHierarchyUtils.getAllSubclasses(targetClass);
      for (PhpClass subclass : subclasses) {
        // The source class is excluded, and each later match overwrites the answer, so the last
        // matching subclass in iteration order is returned.
        if (!subclass.equals(fromClass) && subclass.findOwnMethodByName(memberName) != null) {
          answer = subclass;
        }
      }
    }
    return answer;
  }
}
