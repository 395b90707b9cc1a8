/*
 * Reports an attribute used more than once on the same declaration when its attribute class is not
 * declared repeatable. Each owner's attributes are grouped by lower-cased FQN, and every group of
 * two or more has its root attribute declarations looked up through
 * PhpInapplicableAttributeTargetDeclarationInspection and checked for the IS_REPEATABLE flag.
 * Every attribute in a group that lacks the flag is reported.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpAttributeIsNotRepeatableInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull
                                                 final ProblemsHolder holder,
                                                 final boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        if (element instanceof PhpAttributesOwner) {
          doCheck((PhpAttributesOwner)element);
        }
      }

      @Override
      public void visitPhpField(final Field field) { }

      private void doCheck(@NotNull final PhpAttributesOwner owner) {
        // PHP class names are case-insensitive, so Foo and foo fall into one group; attributes
        // with a null FQN map to the empty key, and that group is dropped, so they are never
        // reported.
        List<List<@NotNull PhpAttribute>> repeatedAttributes = StreamEx
          .of(owner.getAttributes())
          .groupingBy(attr -> StringUtil.notNullize(StringUtil.toLowerCase(attr.getFQN())))
          .entrySet()
          .stream()
          .filter(e -> StringUtil.isNotEmpty(e.getKey()))
          .map(Map.Entry::getValue)
          .filter(duplicates -> duplicates.size() > 1)
          .toList();

        for (List<PhpAttribute> attributes : repeatedAttributes) {
          List<@NotNull PhpAttribute> rootAttributes = attributes
            .stream()
            .flatMap(attr -> PhpInapplicableAttributeTargetDeclarationInspection.getRootAttributes(attr).stream())
            .toList();

          // When no root declaration is found for the group, repeatability cannot be decided, so
          // the group is skipped without a report.
          if (rootAttributes.isEmpty()) continue;

          // A single root declaration carrying IS_REPEATABLE in its arguments is enough to accept
          // the whole group.
          final boolean isRepeatable = ContainerUtil.exists(
            rootAttributes,
            attr -> PhpInapplicableAttributeTargetDeclarationInspection.existsRootDeclaration(attr.getArgumentsValues(), "IS_REPEATABLE")
          );

          if (!isRepeatable) {
            // Every occurrence in the group is reported, the first one included.
            for (final PhpAttribute attribute : attributes) {
              holder.registerProblem(attribute, PhpBundle.message("inspection.message.attribute.is.not.repeatable"));
            }
          }
        }
      }
    };
  }
}
