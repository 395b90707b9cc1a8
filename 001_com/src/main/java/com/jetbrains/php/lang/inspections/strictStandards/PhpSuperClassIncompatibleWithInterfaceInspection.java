/*
 * Reports a concrete class that inherits, from its superclass or a used trait, a method that
 * fulfils one of its interfaces in an incompatible way. It flags a static or non-static mismatch,
 * an access mismatch, or declarations that are not fully compatible. The visitor first maps the
 * interface methods the class does not declare itself. It then walks the inherited methods and
 * stops at the first conflict, which it keeps in Ref holders shared with the callback. Finally it
 * registers one problem, either on the extends list or, for trait methods, on the interface's
 * entry in the implements list.
 */
package com.jetbrains.php.lang.inspections.strictStandards;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpSuperClassIncompatibleWithInterfaceInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpClass(final PhpClass phpClass) {
        // Only classes with a parent or a trait use can inherit method bodies, so the others are
        // skipped.
        if (phpClass.isInterface() || phpClass.isTrait()) return;
        if (phpClass.getSuperFQN() == null && !phpClass.hasTraitUses()) return;
        if (phpClass.getInterfaceNames().length == 0) return;
        // Entries that are PhpDocMethod instances are left out, so a doc-declared method does not
        // count as the class's own implementation.
        Set<String> ownMethodsNames = StreamEx.of(phpClass.getOwnMethods())
          .filter(m -> !(m instanceof PhpDocMethod))
          .map(PhpNamedElement::getName)
          .toSet();
        MultiMap<String, Method> interfacesImplicitMethods = getInterfacesImplicitMethods(phpClass, ownMethodsNames);
        // An empty map means the class itself declares every interface method, so nothing is
        // inherited.
        if (interfacesImplicitMethods.isEmpty()) return;

        // The callback below cannot assign local variables, so it writes the conflict it finds
        // into these Refs; target defaults to the extends list.
        final Ref<Method> classMethod = new Ref<>(null);
        final Ref<Method> interfaceMethod = new Ref<>(null);
        Ref<@Nls String> reason = new Ref<>(null);
        final Ref<PsiElement> target = new Ref<>(phpClass.getExtendsList());
        // PHP method names are case-insensitive, so duplicates are detected ignoring case.
        Collection<String> processedMethodNamesFromTraits = CollectionFactory.createCaseInsensitiveStringSet();
        Collection<String> processedMethodNamesFromClass = CollectionFactory.createCaseInsensitiveStringSet();
        // Returning false from the callback ends the walk, so at most one conflict is recorded.
        PhpClassHierarchyUtils.processMethods(phpClass, phpClass, (element, subClass, baseClass) -> {
          Method method = (Method)element;
          // Among non-abstract trait methods, including renamed ones from use rules, only the
          // first one seen under each name is checked.
          if ((method instanceof PhpTraitUseRuleImpl.TraitUseRuleRenameableFakePsiElement || subClass.isTrait()) && !method.isAbstract()) {
            //don't process the same method from different traits
            if (!processedMethodNamesFromTraits.add(method.getName())) {
              return true;
            }
          }
          else if (method instanceof PhpDocMethod || processedMethodNamesFromTraits.contains(method.getName())) {
            return true;
          }

          PhpClass superClass = method.getContainingClass();
          // Interface declarations are not implementations, so only methods from classes or traits
          // are compared.
          if (superClass == null || superClass.isInterface()) return true;

          String methodName = method.getName();
          // For methods that do not come from traits, only the first one seen under each name is
          // checked.
          if (!subClass.isTrait() && !processedMethodNamesFromClass.add(methodName)) {
            return true;
          }

          for (Method implementedMethod : interfacesImplicitMethods.get(methodName)) {
            if (implementedMethod == method) continue;
            if (ownMethodsNames.contains(methodName)) continue;
            if (implementedMethod instanceof PhpDocMethod) continue;

            boolean interfaceMethodStatic = implementedMethod.isStatic();
            // Which message is used depends on the side that is static: a static interface method
            // with a non-static inherited one gives the non-static message.
            if (method.isStatic() != interfaceMethodStatic) {
              if (interfaceMethodStatic) {
                reason.set(PhpBundle.message("cannot.make.interface.method.non.static"));
              }
              else {
                reason.set(PhpBundle.message("cannot.make.interface.method.static"));
              }
            }
            else {
              // When the access comparison holds, the reason is the must-be-public message and the
              // pair is reported.
              if (implementedMethod.getAccess().isWeakerThan(method.getAccess())) {
                reason.set(PhpBundle.message("access.must.be.public"));
              }
              else if (PhpHierarchyChecksInspection.areDeclarationsFullyCompatible(method, implementedMethod, phpClass)) {
                // A fully compatible pair is fine, so the next interface method with this name is
                // tried.
                continue;
              }
            }

            classMethod.set(method);
            interfaceMethod.set(implementedMethod);
            // For a trait method, the problem points at the interface being violated instead of at
            // the extends list.
            if (superClass.isTrait()) {
              target.set(findContainingInterface(phpClass.getImplementsList(), implementedMethod));
            }
            return false;
          }
          return true;
        }, false, false);

        // Both Refs are set together in the callback, so this is true only when a conflict was
        // found.
        if (classMethod.get() != null && interfaceMethod.get() != null) {
          final PhpClass superClass = classMethod.get().getContainingClass();
          final PhpClass anInterface = interfaceMethod.get().getContainingClass();
          if (superClass != null && anInterface != null) {
            holder.registerProblem(target.get(),
                                   getMessage(superClass, classMethod.get(), anInterface, interfaceMethod.get(), reason.get()));
          }
        }
      }

      // Finds the entry in the implements list whose FQN matches the method's interface. If the
      // interface is not named directly in the list, or has no containing class, the whole list is
      // returned.
      private static @NotNull PsiElement findContainingInterface(@NotNull ImplementsList implementsList, @NotNull Method method) {
        PhpClass containingInterface = method.getContainingClass();
        if (containingInterface != null) {
          String containingInterfaceFqn = containingInterface.getFQN();
          for (ClassReference implementedInterface : implementsList.getReferenceElements()) {
            if (PhpLangUtil.equalsClassNames(containingInterfaceFqn, implementedInterface.getFQN())) {
              return implementedInterface;
            }
          }
        }
        return implementsList;
      }

      // Groups the methods of every super interface by name and skips names the class declares
      // itself. One name can map to methods from several interfaces.
      private static @NotNull MultiMap<String, Method> getInterfacesImplicitMethods(@NotNull PhpClass clazz,
                                                                                    @NotNull Set<String> ownMethodsNames) {
        MultiMap<String, Method> interfacesImplicitMethods = MultiMap.create();
        PhpClassHierarchyUtils.processSuperInterfaces(clazz, false,
                                                      false, element -> {
            PhpClass anInterface = (PhpClass)element;
            for (Method method : anInterface.getOwnMethods()) {
              String name = method.getName();
              if (!ownMethodsNames.contains(name)) {
                interfacesImplicitMethods.putValue(name, method);
              }
            }
            // Returning true keeps visiting the remaining super interfaces.
            return true;
          });
        return interfacesImplicitMethods;
      }

      private @NotNull @InspectionMessage String getMessage(@NotNull PhpClass superClass,
                                                            @NotNull Method superClassMethod,
                                                            @NotNull PhpClass anInterface,
                                                            @NotNull Method interfaceMethod,
                                                            @Nullable @Nls String reason) {
        // Outside on-the-fly mode, a fixed message without member names is used.
        if (!isOnTheFly) {
          return PhpBundle.message("declaration.in.parent.class.is.incompatible.with.interface");
        }
        String baseMessage = PhpBundle.message("inspection.super.incompatible.with.interface.declaration.must.be.compatible",
                                               PhpHierarchyChecksInspection.buildSuperName(superClassMethod, superClass),
                                               PhpHierarchyChecksInspection.buildSuperName(interfaceMethod, anInterface));
        // The reason stays null when the only problem is incompatible declarations, and then the
        // base message is returned alone.
        if (reason != null) {
          return PhpBundle.message("0.1", baseMessage, reason);
        }
        return baseMessage;
      }
    };
  }
}
