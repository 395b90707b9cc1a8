package com.jetbrains.php.lang.annotator;
import com.intellij.codeInsight.intention.CommonIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.lang.annotation.AnnotationBuilder;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.PhpClassCanBeReadonlyInspection;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.intentions.PhpClassCanBeConvertedToEnumIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {
  private final AnnotationHolder holder;

  @Override
  public void visitPhpClass(final PhpClass clazz) {
    super.visitPhpClass(clazz);

    final ASTNode nameNode = clazz.getNameNode();
    final boolean anInterface = clazz.isInterface();

    if (clazz.isEnum()) {
      checkBackedEnumConsistency(clazz);

      for (Method method : clazz.getOwnMethods()) {
        if (!(method instanceof PhpDocMethod)) {
          if (isOverriddenFromEnumImplicitInterface(method)) {
            createErrorAnnotation(holder, method.getNameNode(), PhpBundle.message("cannot.redeclare.methods.from.enum.implicit.interfaces"));
          }
        }
      }

      // The Serializable check follows the whole hierarchy by FQN, so indirect implementations are
      // caught too.
      final boolean serializable = PhpType.findSuper(
        "\\Serializable", clazz.getFQN(), PhpIndex.getInstance(clazz.getProject())
      );
      if (serializable) {
        createErrorAnnotation(holder, clazz.getImplementsList(), PhpBundle.message("enums.may.not.implement.the.serializable.interface"));
      }

      if (!clazz.getBackedEnumType().isEmpty()) {
        checkBackedEnumUniqueValues(clazz.getEnumCases());
      }
    }

    // A backed type is an error on anything other than an enum. The convert-to-enum fix is offered
    // only when the class has no own fields.
    if (!clazz.getBackedEnumType().isEmpty() &&
        PhpClassCanBeConvertedToEnumIntention.canBeReplacedWithEnum(clazz) &&
        clazz.getOwnFields().length == 0) {
      final PhpClassImpl phpClass = ObjectUtils.tryCast(clazz, PhpClassImpl.class);

      if (phpClass != null) {
        final PsiElement typeDeclaration = phpClass.getTypeDeclaration();
        final PsiElement identifier = clazz.getNameIdentifier();

        if (typeDeclaration != null && identifier != null) {
          final PhpClassCanBeConvertedToEnumIntention intention = new PhpClassCanBeConvertedToEnumIntention();

          createErrorAnnotation(holder, typeDeclaration, PhpBundle.message("classes.can.not.have.backed.type"), intention);
        }
      }
    }

    // A readonly class with hooked properties is flagged only where property hooks are supported.
    // The fix removes the readonly keyword.
    if (clazz.isReadonly() && PhpLanguageFeature.PROPERTY_HOOKS.isSupported(clazz.getProject())) {
      boolean containsHookedProperties = ContainerUtil.exists(clazz.getOwnFields(), it -> it.hasPropertyHooksContainer());

      PsiElement readonlyKw = FieldImpl.getReadonlyKeyword(clazz);
      if (containsHookedProperties && readonlyKw != null) {
        createErrorAnnotation(holder,
                              readonlyKw,
                              PhpBundle.message("php.annotator.hooked.properties.cannot.be.readonly"),
                              new PhpDeleteElementQuickFix(readonlyKw));
      }
    }

    final Collection<PhpClass> superClasses = clazz.getSuperClasses();
    PhpClass superClass = ContainerUtil.getFirstItem(superClasses);
    if (superClass != null) {
      // Enums are final, but making an enum non-final is not allowed, so no fix is offered for
      // them.
      checkSuperClassModifiers(clazz, superClasses, PhpClass::isFinal,
                               PhpBundle.message("inspection.message.class.may.inherit.from.final.class"),
                               superClass.isEnum() ? null : new PhpMakeClassNonFinalQuickFix(superClass));

      String name = superClass.getName();
      if (clazz.isReadonly()) {
        checkSuperClassModifiers(clazz, superClasses, Conditions.not(s -> s.isReadonly()),
                                 PhpBundle.message("inspection.message.readonly.class.cannot.extend.non.readonly.class", name),
                                 new PhpDeleteElementQuickFix(FieldImpl.getReadonlyKeyword(clazz)));
      }
      else {
        // Making the class readonly is offered only when it has no own fields and all direct
        // subclasses are already readonly. For anonymous classes, the language level must also
        // support readonly anonymous classes.
        final boolean canMakeClassReadonly =
          (!clazz.isAnonymous() || PhpLanguageFeature.ANONYMOUS_READONLY_CLASSES.isSupported(clazz.getProject())) &&
          clazz.getOwnFields(false).length == 0 &&
          ContainerUtil.all(PhpClassHierarchyUtils.getDirectSubclasses(clazz), s -> s.isReadonly());
        checkSuperClassModifiers(clazz, superClasses, PhpClass::isReadonly,
                                 PhpBundle.message("inspection.message.non.readonly.class.cannot.extend.readonly.class", name),
                                 canMakeClassReadonly ? new PhpClassCanBeReadonlyInspection.PhpMakeClassReadonlyQuickFix(clazz) : null);
      }
    }

    final ExtendsList extendsList = clazz.getExtendsList();
    List<ClassReference> referenceElements = extendsList.getReferenceElements();
    Set<String> extendedClasses = new HashSet<>();

    for (final ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      // A reserved name is an error only when written without a namespace. An unqualified reserved
      // name does not also get the extends-itself check.
      if (PhpLangUtil.isPhpReservedClassName(it.getName()) && it.getImmediateNamespaceName().isEmpty()) {
        createErrorAnnotation(holder, it, PhpBundle.message("annotator.reserved.class.name", it.getName()));
      }
      else if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("0.should.not.extend.itself", anInterface ? "Interface" : "Class"));
      }
      final PsiElement element = it.resolve();
      if (element instanceof PhpClass && ((PhpClass)element).isTrait() && !clazz.isTrait()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("class.cannot.extend.from.trait"));
      }
      // For interfaces, every ancestor of each extended interface is collected. A later entry that
      // is already covered, directly or through a parent, is reported as a duplicate.
      if (anInterface) {
        if (extendedClasses.contains(itFQN)) {
          createErrorAnnotation(holder, it, PhpBundle.message("interface.cannot.extend.previously.extended.interface"));
        }
        addAllSuperInterfaces(it, extendedClasses);
      }
    }

    checkClassRefsOfAppropriateType(clazz, anInterface, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, extendsList, PhpBundle.message("a.trait.cannot.extend.a.class"));
    }

    // Having a child node but no resolved references means the keyword was written with an empty
    // list.
    if (extendsList.getFirstChild() != null) {
      if (clazz.isEnum()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("enum.may.not.include.extend"),
                              new PhpDeleteElementQuickFix(extendsList));
      }
      if (referenceElements.isEmpty()) {
        createErrorAnnotation(holder, extendsList, PhpBundle.message("empty.extends.list"));
      }
    }

    final ImplementsList implementsList = clazz.getImplementsList();
    referenceElements = implementsList.getReferenceElements();
    Set<String> implementedInterfaces = new HashSet<>();
    for (final ClassReference it : referenceElements) {
      final String itFQN = it.getFQN();
      if (PhpLangUtil.equalsClassNames(clazz.getFQN(), itFQN)) {
        createErrorAnnotation(holder, implementsList, PhpBundle.message("class.should.not.implement.itself"));
      }
      if (PhpClassImpl.isImplicitEnumFQN(itFQN)) {
        createErrorAnnotation(holder,
                              it,
                              clazz.isEnum() ?
                              PhpBundle.message("cannot.implement.interface.0.directly", PhpLangUtil.toShortName(itFQN)) :
                              PhpBundle.message("cannot.implement.interface.0", PhpLangUtil.toShortName(itFQN)));
      }

      if (implementedInterfaces.contains(itFQN)) {
        createErrorAnnotation(holder, it, PhpBundle.message("class.cannot.implement.previously.implemented.interface"));
      }

      // Ancestors are added after the duplicate check, so an interface that is also reached
      // through an earlier one counts as already implemented.
      addAllSuperInterfaces(it, implementedInterfaces);
    }

    checkEnumInterracesIndirectImplementation(clazz, nameNode);

    checkClassRefsOfAppropriateType(clazz, true, referenceElements);

    if (clazz.isTrait() && !referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("a.trait.cannot.implement.an.interface"));
    }

    if (implementsList.getFirstChild() != null && referenceElements.isEmpty()) {
      createErrorAnnotation(holder, implementsList, PhpBundle.message("empty.implements.list"));
    }

    markDuplicateMethods(clazz, false);
    markDuplicateFields(clazz, false);

    Map<String, Pair<Field, PhpModifier>> classConstants = new HashMap<>();
    final PhpClassHierarchyUtils.HierarchyFieldProcessor processor = new PhpClassHierarchyUtils.HierarchyFieldProcessor() {
      final Map<String, Field> myStaticSet = new HashMap<>();
      final Map<String, Field> myNonStaticSet = new HashMap<>();
      final Map<String, Pair<Field, Pair<PhpModifier.Access, PhpModifier.Access>>> myFieldMap = new HashMap<>();
      final Set<Field> myVisitedFields = new HashSet<>();

      @Override
      public boolean process(Field field, PhpClass subClass, PhpClass baseClass) {
        // PHPDoc @property entries return false here, which the processor contract presumably
        // takes as a signal to stop; real declarations reached later are then not compared against
        // them.
        if (field instanceof PhpDocProperty) return false;

        // Synthetic renamable elements are skipped, yet true keeps the walk going so the real
        // members behind them are still compared.
        if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) return true;

        final String fieldName = field.getName();
        PhpModifier modifier = field.getModifier();
        PhpModifier.Access superAccess = modifier.getAccess();
        PhpModifier.Access superSetAccess = modifier.getSetAccess();

        // Constants and properties are tracked in separate maps, so a constant and a property with
        // the same name never collide.
        if (field.isConstant()) {
          // Constants hidden by @removed or @since tags for the configured PHP version are
          // ignored, so they never produce an override error.
          if (PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableByRemovedTag(field) ||
              PhpElementIsNotAvailableInCurrentPhpVersionInspection.notAvailableBySinceTag(field)) {
            return true;
          }

          // The error goes on the class name by default. It moves to the earlier constant's own
          // name only when that constant sits in the annotated class.
          ASTNode nameNode = clazz.getNameNode();
          // The first sighting of a name is recorded as the child declaration. Every later
          // sighting of that name is treated as an inherited one and checked against it.
          if (classConstants.containsKey(fieldName)) {
            final Field f = classConstants.get(fieldName).first;
            PhpClass containingClass = f.getContainingClass();
            final boolean isRedeclaration = containingClass == clazz;
            // This is true when the class holding this constant is one of the interfaces the
            // annotated class implements.
            final boolean isDirectRedeclaration = ArrayUtil.contains(subClass, clazz.getImplementedInterfaces());
            if (isRedeclaration) {
              nameNode = f.getNameNode();
            }
            // A constant met again in the same class by FQN is not an override, so the final and
            // interface checks are skipped.
            if (!haveSameFQNs(subClass, containingClass)) {
              final PhpClass fieldContainingClass = field.getContainingClass();
              // Constants that come from traits are exempt from the final-override error.
              if (modifier.isFinal() && (fieldContainingClass == null || !fieldContainingClass.isTrait())) {
                createErrorAnnotation(holder, nameNode, PhpBundle.message("cannot.override.final.constant", fieldName, subClass.getName()));
              }
              else if (!PhpLanguageFeature.FINAL_CLASS_CONSTANTS.isSupported(clazz.getProject()) &&
                       (anInterface || subClass.isInterface()) &&
                       (isDirectRedeclaration || isInheritanceChainOfInterfaces(subClass, clazz))) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("cannot.inherit.previously.inherited.or.override.constant.0.from.interface.1",
                                                        fieldName, subClass.getName()));
              }
            }
            PhpModifier.Access childAccess = classConstants.get(fieldName).second.getAccess();
            // Adding to myVisitedFields makes sure each child constant reports the access error
            // once, however many ancestors declare it.
            if (superAccess.isWeakerThan(childAccess) && myVisitedFields.add(f)) {
              createErrorAnnotation(holder, nameNode, PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker2",
                                                                        clazz.getName(), fieldName, superAccess, subClass.getName()));
            }
            // Compatibility of constants is checked only when a trait is on either side of the
            // relation.
            if (subClass.isTrait() || baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            classConstants.put(fieldName, Pair.create(field, modifier));
          }
        }
        else {
          // This stays null unless the earlier field is declared in the annotated class itself.
          // That keeps access errors off inherited-only pairs.
          ASTNode nameNode = null;
          if (myFieldMap.containsKey(fieldName)) {
            final Field f = myFieldMap.get(fieldName).first;
            if (f != null && f.getContainingClass() == clazz) {
              nameNode = f.getNameNode();
            }
            PhpModifier.Access childAccess = myFieldMap.get(fieldName).second.first;
            PhpModifier.Access childSetAccess = myFieldMap.get(fieldName).second.second;

            // Returning false after the access error leaves the rest of this field unchecked, so
            // no set-access errors pile on top of it.
            if (superAccess.isWeakerThan(childAccess) && nameNode != null && nameNode.getPsi() != null) {
              createErrorAnnotation(holder, nameNode.getPsi(),
                                    PhpBundle.message("access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                      clazz.getName(), fieldName, superAccess, subClass.getName()),
                                    new PhpAdjustMemberAccessFix(f, superAccess));
              return false;
            }
            else if (PhpLanguageFeature.ASYMMETRIC_VISIBILITY.isSupported(subClass.getProject()) && nameNode != null && nameNode.getPsi() != null) {
              // The child declares a set visibility the parent lacks. This is tolerated only by
              // isAccessCompatible, for example when the parent is abstract or virtual and has
              // hooks but no set hook.
              if (childSetAccess != null && superSetAccess == null && !isAccessCompatible(field, f, superAccess, childSetAccess)) {
                PsiElement getModifier = FieldImpl.getVisibilityPsi(f);
                PsiElement setModifier = PhpModifierListImpl.getSetOperationModifierPsiElement(f);
                // With no get visibility there is no element to remove, so no quick fix is offered
                // here.
                if (getModifier == null) {
                  createErrorAnnotation(holder, nameNode.getPsi(),
                                        PhpBundle.message("php.annotator.set.access.level.must.be.omitted",
                                                          baseClass.getName(), fieldName, subClass.getName()));
                }
                else if (setModifier != null) {
                  createErrorAnnotation(holder, nameNode.getPsi(),
                                        PhpBundle.message("php.annotator.set.access.level.must.be.omitted",
                                                          baseClass.getName(), fieldName, subClass.getName()),
                                        new PhpDeleteElementQuickFix(setModifier));
                }

              } else if (superSetAccess != null && superSetAccess.isPrivate()) {
                createErrorAnnotation(holder, nameNode,
                                      PhpBundle.message("inspection.message.cannot.override.final.property.1",
                                                        subClass.getName(), fieldName));
              } else if (superSetAccess != null && childSetAccess != null && superSetAccess.isWeakerThan(childSetAccess)) {
                createErrorAnnotation(holder,
                                      nameNode.getPsi(),
                                      PhpBundle.message("set.access.level.to.0.1.must.be.2.as.in.class.3.or.weaker",
                                                        clazz.getName(), fieldName, superSetAccess, subClass.getName()),
                                      new PhpAdjustMemberAccessFix(f, superSetAccess, true));
              }
            }
            // Properties are compared only when a trait contributes a property to a non-trait
            // class.
            if (subClass.isTrait() && !baseClass.isTrait()) {
              checkFieldsCompatibility(field, subClass, baseClass, fieldName, nameNode, f);
            }
          }
          else {
            myFieldMap.put(fieldName, Pair.create(field, Pair.create(superAccess, superSetAccess)));
          }
          // The static and non-static maps keep the first kind seen for each name. A later
          // declaration of the other kind in a different class is a redeclaration error.
          if (myStaticSet.containsKey(fieldName)) {
            PhpClass containingClass = myStaticSet.get(fieldName).getContainingClass();
            // Private members are left out here, since they do not take part in inheritance.
            if (!haveSameFQNs(subClass, containingClass) &&
                !modifier.isStatic() &&
                !modifier.isPrivate()) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle.message("cannot.redeclare.non.static.0.1.as.static.2.3",
                                                      subClass.getName(), fieldName, clazz.getName(), fieldName));
              return false;
            }
          }
          else if (myNonStaticSet.containsKey(fieldName)) {
            PhpClass containingClass = myNonStaticSet.get(fieldName).getContainingClass();
            if (!haveSameFQNs(subClass, containingClass) &&
                modifier.isStatic() &&
                !modifier.isPrivate()) {
              createErrorAnnotation(holder, nameNode,
                                    PhpBundle.message("cannot.redeclare.static.0.1.as.non.static.2.3",
                                                      subClass.getName(), fieldName, clazz.getName(), fieldName));
              return false;
            }
          }
          else {
            if (modifier.isStatic()) {
              myStaticSet.put(fieldName, field);
            }
            else {
              myNonStaticSet.put(fieldName, field);
            }
          }
        }
        return true;
      }

      private static boolean isAccessCompatible(Field superField, Field field,
                                                PhpModifier.Access superAccess, PhpModifier.Access childSetAccess) {
        // A child set visibility that is not weaker than the parent's get visibility is always
        // accepted.
        if (!superAccess.isWeakerThan(childSetAccess)) return true;
        if (!(superField.isAbstract() || superField.isVirtualProperty())) return false;
        // Otherwise it is accepted only for an abstract or virtual parent property that has hooks
        // and no set hook.
        return superField.hasPropertyHooksContainer() && ContainerUtil.find(superField.getPropertyHooksList(), PhpPropertyHook.IS_SET_HOOK) == null;
      }

      private void checkFieldsCompatibility(Field field, PhpClass subClass, PhpClass baseClass,
                                            String fieldName, ASTNode nameNode, Field f) {
        // Compatible definitions are allowed. A conflict is reported only when the trait is used
        // directly by the base class.
        if (fieldsAreCompatible(field, f)) return;
        if (!ArrayUtil.contains(subClass.getFQN(), baseClass.getTraitNames())) return;

        if (myVisitedFields.add(f)) {
          createErrorAnnotation(holder, nameNode, PhpBundle.message("0.and.1.define.the.same.property.2",
                                                                    baseClass.getName(), subClass.getName(), fieldName));
        }
      }

      // Does a breadth-first search over the interfaces implemented by clazz. The visited set
      // stops cycles in broken hierarchies from looping forever.
      private static boolean isInheritanceChainOfInterfaces(PhpClass subClass, PhpClass clazz) {
        Queue<PhpClass> implementedInterfaces = new LinkedList<>();
        Set<PhpClass> visited = new HashSet<>();
        ContainerUtil.addAll(implementedInterfaces, clazz.getImplementedInterfaces());
        while (!implementedInterfaces.isEmpty()) {
          final PhpClass implementedInterface = implementedInterfaces.poll();
          if (!visited.add(implementedInterface)) continue;
          if (implementedInterface == subClass) return true;
          ContainerUtil.addAll(implementedInterfaces, implementedInterface.getImplementedInterfaces());
        }
        return false;
      }

      // Null is treated as a different class, so checks keyed on this still run when the
      // containing class is unknown.
      private static boolean haveSameFQNs(PhpClass subClass, PhpClass containingClass) {
        return containingClass != null && PhpLangUtil.equalsClassNames(subClass.getFQN(), containingClass.getFQN());
      }
    };
    // Runs only after the extends and implements checks, because it uses anInterface and fills
    // classConstants for the duplicate-case check below.
    PhpClassHierarchyUtils.processFields(clazz, clazz, processor, false, false);

    if (clazz.hasTraitUses()) {
      checkTraitMethodsConflictsWithAppliedMethods(clazz, holder);
    }

    // Reuses the constants gathered by the walk, so this call has to stay after processFields.
    checkDuplicatedCasesNames(clazz, fieldNamesToContainingClasses(classConstants));
  }

  /**
   * Reports message on the class name only when every superclass meets condition. The fix is
   * attached only when there is exactly one superclass.
   */
  private void checkSuperClassModifiers(@NotNull PhpClass clazz, @NotNull Collection<? extends PhpClass> superClasses,
                                        @NotNull Condition<? super PhpClass> condition, @NotNull @Nls String message,
                                        @Nullable CommonIntentionAction fix) {
    // An empty collection is skipped up front, because ContainerUtil.all on it would return true.
    if (superClasses.isEmpty() || !ContainerUtil.all(superClasses, condition)) {
      return;
    }

    // Anonymous classes have no name node, so the class keyword is highlighted in its place. A
    // missing or empty anchor means nothing is reported.
    final ASTNode nameNode = clazz.isAnonymous() ? clazz.getNode().findChildByType(PhpTokenTypes.kwCLASS) : clazz.getNameNode();
    if (nameNode == null || nameNode.getTextLength() == 0) {
      return;
    }

    AnnotationBuilder annotation = holder.newAnnotation(HighlightSeverity.ERROR, message).range(nameNode);

    if (superClasses.size() == 1 && fix != null) {
      annotation.withFix(fix.asIntention()).create();
    }
    else {
      annotation.create();
    }
  }
}
