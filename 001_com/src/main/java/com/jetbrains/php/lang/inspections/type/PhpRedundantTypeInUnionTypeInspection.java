/*
 * Reports union type declarations in which several parts name the same type through aliases, and
 * offers a quick fix that writes one part per underlying type. The visitor groups the sorted parts
 * by their alias-unwrapped original, and composeReducedType picks one representative per group.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantTypeInUnionTypeInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpTypeDeclaration(PhpTypeDeclaration typeDeclaration) {
        Project project = typeDeclaration.getProject();
        PhpType declaredType = typeDeclaration.getGlobalType();
        // Insertion-ordered map and sets keep the sorted part order, which decides the
        // representative picked later.
        Map<PhpType, Set<PhpType>> equivalenceClasses = new LinkedHashMap<>();
        for (String type : declaredType.getTypesSorted()) {
          PhpType typePart = new PhpType().add(type);
          // Each part is unwrapped on its own so that aliases of one type land under the same key.
          PhpType original = PhpHierarchyChecksInspection.unwrapAlias(typePart, project);
          equivalenceClasses.computeIfAbsent(original, t -> new LinkedHashSet<>()).add(typePart);
        }
        // Fewer groups than parts means some group holds aliases; Foo|FooAlias|int gives 2 groups
        // for 3 parts and reduces to Foo|int.
        if (equivalenceClasses.size() != declaredType.size()) {
          PhpType reducedType = composeReducedType(equivalenceClasses);
          String reducedTypeString = PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, reducedType, typeDeclaration);
          // The reduced type is expected to render as a declaration string for the message.
          assert reducedTypeString != null;
          holder.problem(typeDeclaration, PhpBundle.message("inspection.php.redundant.type.in.union.type.template", reducedTypeString))
            .fix(new PhpUpdateTypeDeclarationQuickFix(typeDeclaration, reducedType))
            .register();
        }
      }
    };
  }

  private static @NotNull PhpType composeReducedType(@NotNull Map<PhpType, Set<PhpType>> equivalenceClasses) {
    PhpType reducedType = new PhpType();
    for (Map.Entry<PhpType, Set<PhpType>> entry : equivalenceClasses.entrySet()) {
      PhpType original = entry.getKey();
      Set<PhpType> equivalentTypes = entry.getValue();
      // The original type is preferred when it was written; otherwise the first alias in sorted
      // order represents the group.
      reducedType.add(equivalentTypes.contains(original) ? original : ContainerUtil.getFirstItem(equivalentTypes));
    }
    return reducedType;
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Union types exist only from PHP 8.0 on.
    return PhpLanguageLevel.PHP800;
  }
}
