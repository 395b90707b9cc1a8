/*
 * Finds intersection type declarations that repeat a class, name it through an alias, or include a
 * type implied by a subclass in the same intersection, and proposes the reduced intersection. The
 * visitor groups class references by their alias-unwrapped class and keeps the first spelling of
 * each. It drops every spelling of a type that has a subclass inside the intersection, and reports
 * when fewer references remain. buildNewType turns the kept references back into an intersection
 * type for the message and quick fix.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantIntersectionTypeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
        if (!typeDeclaration.isIntersection()) {
          return;
        }

        Project project = typeDeclaration.getProject();
        // Maps each alias-unwrapped class to every spelling written for it, so aliases and
        // duplicates share one key.
        Map<PhpType, Set<PhpType>> originalTypeToEquivalent = new HashMap<>();
        PhpIndex index = PhpIndex.getInstance(project);

        Set<PhpType> newTypesInIntersection = new HashSet<>();
        for (ClassReference classReference : typeDeclaration.getClassReferences()) {
          PhpType originalType = PhpHierarchyChecksInspection.unwrapAlias(classReference.getType(), project);
          // Only the first spelling of each class is kept; Foo&Bar&FooAlias, with FooAlias an
          // alias of Foo, keeps Foo and Bar.
          if (!originalTypeToEquivalent.containsKey(originalType)) {
            newTypesInIntersection.add(classReference.getType());
          }
          originalTypeToEquivalent.computeIfAbsent(originalType, p -> new HashSet<>()).add(classReference.getType());
        }

        for (PhpType type : originalTypeToEquivalent.keySet()) {
          // getOnlyItem yields null unless exactly one class has this name, and then the whole
          // check ends without a report because the hierarchy cannot be judged.
          PhpClass clazz = ContainerUtil.getOnlyItem(index.getAnyByFQN(type.toString()));
          if (clazz != null) {
            deleteSuperClassesFromIntersection(newTypesInIntersection, originalTypeToEquivalent, type, clazz);
          }
          else {
            return;
          }
        }

        // A size drop covers both merged aliases or duplicates and removed supertypes; the example
        // above keeps 2 of 3 references.
        if (newTypesInIntersection.size() != typeDeclaration.getClassReferences().size()) {
          PhpType newType = buildNewType(newTypesInIntersection, (PhpTypeDeclarationImpl)typeDeclaration);
          holder.problem(typeDeclaration, PhpBundle.message("inspection.redundant.intersection.type.fix", newType))
                .fix(new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, newType))
                .register();
        }
      }

      private static void deleteSuperClassesFromIntersection(Set<PhpType> newTypesInIntersection,
                                                             Map<PhpType, Set<PhpType>> originalTypeToEquivalent, PhpType type, PhpClass clazz) {
        // If some subclass of this class is itself a member of the intersection, all spellings of
        // this class are removed; with B extending A, A&B keeps only B.
        if (PhpIndex.getInstance(clazz.getProject()).subclassExists(clazz, p -> originalTypeToEquivalent.containsKey(p.getType()))) {
          newTypesInIntersection.removeIf(p -> originalTypeToEquivalent.get(type).contains(p));
        }
      }
    };
  }

  private static @NotNull PhpType buildNewType(@NotNull Set<PhpType> newTypesInIntersection, PhpTypeDeclarationImpl typeDeclaration) {
    PhpType newType = new PhpType();
    for (PhpType type : newTypesInIntersection) {
      newType.add(type);
    }
    // The declaration turns the collected parts into its intersection form.
    return typeDeclaration.updateTypeWithIntersection(newType);
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Intersection types exist only from PHP 8.1 on.
    return PhpLanguageLevel.PHP810;
  }
}
