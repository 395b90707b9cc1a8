/*
 * Reports PHP properties that come into being by assignment instead of by declaration, unless a
 * class in the type's hierarchy carries the AllowDynamicProperties attribute. Two paths feed it:
 * visitPhpClass walks the placeholder fields that a class holds for such assignments, and
 * checkDynamicDeclaration, a hook of the undefined-member visitor base, checks single write-only
 * dynamic references. From PHP 8.2 on, the message speaks of deprecation, PhpDoc property entries
 * are dropped before the base initialization check, explicitly undefined writes are reported, and
 * the fixes become "add field declaration" plus "add attribute". The attribute search shares a
 * visited set across superclass walks and, for interfaces, across all subclasses.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.inspections.attributes.PhpAddAttributeQuickFixBase;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDynamicFieldDeclarationInspection extends PhpInspection {

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpUndefinedClassVisitorBase(holder, isOnTheFly, false) {

      @Override
      public void visitPhpClass(final PhpClass clazz) {
        // Readonly classes are skipped entirely.
        if (clazz.isReadonly()) return;

        final Field[] fields = clazz.getOwnFields();

        for (Field field : fields) {
          // These placeholder fields stand for properties created by assignment; their navigation
          // element is the assigning field reference.
          if (field instanceof PhpClassImpl.MyRenamableFakePsiElement) {
            final PsiElement psi = field.getNavigationElement();
            if (psi instanceof FieldReference) {
              final Collection<Field> resolvedElements = ((FieldReference)psi).multiResolveStrict(Field.class);
              // The problem is reported only when every resolved target is such a placeholder,
              // meaning no real declaration exists among the candidates.
              if (!resolvedElements.isEmpty() && ContainerUtil.all(resolvedElements, r -> r instanceof PhpClassImpl.MyRenamableFakePsiElement)) {
                if (classWithAllowDynamicPropertiesAttributeExists(holder.getProject(), PhpType.global(((FieldReference)psi).getClassReference()))) continue;
                LocalQuickFix[] fixes;
                // When class quick fixes do not apply, the problem is still reported, just without
                // fixes.
                fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(clazz.getProject(), psi) ? getFixes((FieldReference)psi)
                                                                                                            : LocalQuickFix.EMPTY_ARRAY;
                final ASTNode node = ((FieldReference)psi).getNameNode();
                // Placeholder fields can point into other files; only names in the file being
                // inspected are reported here.
                if (node != null && node.getPsi().getContainingFile() == holder.getFile()) {
                  holder.registerProblem(node.getPsi(), getMessage(), fixes);
                }
              }
            }
          }
        }
      }

      private @NotNull @Nls String getMessage() {
        return isDynamicPropertyDeclarationDeprecated() ? PhpBundle.message("inspection.property.declared.dynamically.deprecated")
                                                        : PhpBundle.message("inspection.property.declared.dynamically");
      }

      @Override
      protected boolean allFieldsDynamicallyInitialized(Collection<PsiElement> fields) {
        // From 8.2 on, PhpDoc property entries are removed before the base check, so they take no
        // part in it.
        if (isDynamicPropertyDeclarationDeprecated()) {
          fields = ContainerUtil.filter(fields, it -> !(it instanceof PhpDocProperty));
        }
        return super.allFieldsDynamicallyInitialized(fields);
      }

      private boolean isDynamicPropertyDeclarationDeprecated() {
        return PhpLanguageLevel.current(holder.getProject()).isAtLeast(PhpLanguageLevel.PHP820);
      }

      @Override
      protected void checkDynamicDeclaration(FieldReference field,
                                             Project project,
                                             PsiElement psi,
                                             PhpAccessInstruction.Access access,
                                             PhpUndefinedMethodInspection.Reachability reachability,
                                             PhpType classReferenceType,
                                             boolean probablyUndefined) {
        // Only references of dynamic state are checked; static field references are ignored.
        if (field.getReferenceType() != PhpModifier.State.DYNAMIC) return;

        // Below 8.2, a write to a field marked as explicitly not defined is skipped.
        if (isDynamicPropertyDeclarationDeprecated()) {
          // Explicitly non-defined properties should have deprecation warning.
        } else if (access.isWrite() && PhpUndefinedFieldInspection.isExplicitlyNotDefined(field)) return;

        // Only a pure write such as $o->x = 1 counts as a declaration; $o->x .= 1 also reads and
        // is skipped.
        if (access.isWrite() && !access.isRead()) {
          LocalQuickFix[] fixes;
          // A rename fix is appended to the declaration fixes so that a typo can be corrected
          // instead.
          fixes = PhpUndefinedFieldInspection.isClassQuickFixApplicable(project, psi)
                      ? PhpRenameWrongReferenceQuickFix.appendQuickFix(field, getFixes(field))
                      : LocalQuickFix.EMPTY_ARRAY;
          // The problem is dropped when the reference is in another file, when the attribute is
          // found in the type's hierarchy, or when the class is readonly.
          if (psi.getContainingFile() == holder.getFile() &&
              !classWithAllowDynamicPropertiesAttributeExists(project, classReferenceType) &&
              !PhpAnnotatorVisitor.isReadonlyClass(project, classReferenceType, field)) {
            holder.registerProblem(psi, getMessage(), fixes);
          }
        }
      }

      @Override
      protected LocalQuickFix @NotNull [] getFixes(FieldReference ref) {
        // From 8.2 on, the fixes are "add field declaration", plus "add attribute" only when the
        // referenced class resolves.
        if (isDynamicPropertyDeclarationDeprecated()) {
          final LocalQuickFix[] fixes = {PhpAddFieldDeclarationQuickFix.INSTANCE};
          final PhpClass aClass = PhpQuickFixBase.resolveClass(ref, true);
          return aClass != null ? ArrayUtil.append(fixes, LocalQuickFix.from(new PhpAddAllowDynamicPropertiesAttributeQuickFix(aClass))) : fixes;
        }
        else {
          return super.getFixes(ref);
        }
      }
    };
  }

  /**
   * True when any class indexed under any FQN of the type has the attribute in its hierarchy; an
   * empty type gives false.
   */
  private static boolean classWithAllowDynamicPropertiesAttributeExists(final Project project, final PhpType classReferenceType) {
    final PhpIndex index = PhpIndex.getInstance(project);
    return classReferenceType.getTypes().stream()
      .flatMap(fqn -> index.getAnyByFQN(fqn).stream())
      .anyMatch(c -> isClassWithAllowDynamicPropertiesAttribute((c)));
  }

  private static boolean isClassWithAllowDynamicPropertiesAttribute(final @Nullable PhpClass c) {
    if (c == null) return false;
    // For an interface the search moves to its subclasses, since the attribute is looked for on
    // classes.
    if (c.isInterface()) return childClassWithAllowDynamicPropertiesExists(c);
    return haveAllowDynamicAttributeInHierarchy(c, new HashSet<>());
  }

  /**
   * @param c must be an interface
   */
  private static Boolean childClassWithAllowDynamicPropertiesExists(final PhpClass c) {
    // The visited set is shared by the subclass walk and every hierarchy walk it starts, so
    // classes already checked are not walked again.
    Set<PhpClass> visited = new HashSet<>();
    var res = new Ref<>(false);
    PhpIndex.getInstance(c.getProject())
      .processAllSubclasses(c.getFQN(), visited, childClass -> {
        if (haveAllowDynamicAttributeInHierarchy(childClass, visited)) {
          res.set(true);
          // Returning false stops the subclass walk at the first match.
          return false;
        }
        return true;
      });
    return res.get();
  }

  /**
   * Finds AllowDynamicProperties attribute for the class itself and for all its parent classes
   */
  private static boolean haveAllowDynamicAttributeInHierarchy(final PhpClass c, Set<PhpClass> visited) {
    // Walks the superclass chain, stopping at the first class with the attribute or on reaching a
    // class already in visited.
    var res = new Ref<>(false);
    final Set<PhpClass> currentVisited = new HashSet<>();
    PhpClassHierarchyUtils.processSuperClasses(c, true, true, superClass -> {
      currentVisited.add(c);
      if (!superClass.getAttributes(ALLOW_DYNAMIC_PROPERTIES_FQN).isEmpty()) {
        res.set(true);
        return false;
      }
      return !visited.contains(superClass);
    });
    // Classes are merged into the caller's set only after the walk, so they affect only later
    // walks.
    visited.addAll(currentVisited);
    return res.get();
  }

  public static final String ALLOW_DYNAMIC_PROPERTIES_FQN = "\\AllowDynamicProperties";
  /**
   * The short name is wrapped in attribute syntax, giving #[AllowDynamicProperties].
   */
  public static final @NotNull @NlsSafe String ALLOW_DYNAMIC_PROPERTIES_ATTRIBUTE_TEXT = "#[" + PhpLangUtil.toShortName(ALLOW_DYNAMIC_PROPERTIES_FQN) + "]";

  /**
   * The action is bound to the class resolved from the field reference and adds the attribute
   * there.
   */
  private static class PhpAddAllowDynamicPropertiesAttributeQuickFix extends PsiUpdateModCommandAction<PhpClass> {
    private final @NotNull @NlsSafe String myName;

    private PhpAddAllowDynamicPropertiesAttributeQuickFix(final @NotNull PhpClass aClass) {
      super(aClass);
      // The class name is captured at construction, so the family name does not need the PSI
      // later.
      myName = aClass.getName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.to", PhpLangUtil.toShortName(ALLOW_DYNAMIC_PROPERTIES_FQN), myName);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PhpClass phpClass, @NotNull ModPsiUpdater updater) {
      PhpAddAttributeQuickFixBase.addAttribute(phpClass, ALLOW_DYNAMIC_PROPERTIES_FQN);
    }
  }

  @Override
  public Map<PhpLanguageLevel, ProblemHighlightType> getCustomSeverities() {
    // From PHP 8.2 on, the inspection is raised to warning severity.
    return Map.of(PhpLanguageLevel.PHP820, ProblemHighlightType.WARNING);
  }
}
