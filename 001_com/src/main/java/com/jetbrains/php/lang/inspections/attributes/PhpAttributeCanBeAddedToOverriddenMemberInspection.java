/*
 * Reports attributes declared on a PHP method or on its parameters that an overriding method, or
 * its parameter at the same position, does not also carry, and offers a fix that copies them down.
 * For each visited method, it gathers the method's attributes and a position-to-attributes map for
 * its parameters. It then walks every overriding method through the class hierarchy and passes
 * each attribute missing there, matched by class name, to a callback. The problem is placed on the
 * attribute in the base method. The quick fix reruns the same search from that attribute, collects
 * the overriding owners that lack it, and inserts a copy whose references are first expanded to
 * fully qualified names and then shortened back through imports.
 */
package com.jetbrains.php.lang.inspections.attributes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModCommand;
import com.intellij.modcommand.ModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.move.constant.PhpMoveFileConstantProcessor;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

public final class PhpAttributeCanBeAddedToOverriddenMemberInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(final @NotNull Method originalMethod) {
        // One base attribute may be missing in several overriding methods, so the consumer can
        // receive it more than once; the set keeps one problem per attribute, and the fix then
        // covers every overrider at once.
        final Collection<PhpAttribute> processed = new HashSet<>();
        processOverridingAttributes(originalMethod, (owner, attribute) -> {
          if (!processed.add(attribute)) {
            return;
          }
          // An attribute's grandparent is its owner, with the attribute list in between, so a
          // Method here means a method attribute and anything else is treated as a parameter
          // attribute.
          final boolean isMethod = attribute.getParent().getParent() instanceof Method;
          final String message = isMethod
                                 ? PhpBundle.message("attribute.can.be.added.to.overridden.method")
                                 : PhpBundle.message("attribute.can.be.added.to.overridden.parameter");
          final LocalQuickFix fix = isMethod
                                    ? getFix(originalMethod)
                                    : PHP_PARAMETER_INSTANCE;
          // On a non-abstract method during on-the-fly analysis, the problem is only an
          // INFORMATION hint that still offers the fix; for abstract methods, or in batch runs, it
          // gets the default highlighting.
          if (!originalMethod.isAbstract() && isOnTheFly) {
            holder.registerProblem(attribute,
                                   message,
                                   ProblemHighlightType.INFORMATION,
                                   fix);
          }
          else {
            holder.registerProblem(attribute,
                                   message,
                                   fix);
          }
        });
      }

      // Abstract and concrete base methods get fixes that behave the same and differ only in their
      // family name.
      private static @NotNull LocalQuickFix getFix(final @NotNull Method originalMethod) {
        return originalMethod.isAbstract()
               ? PHP_ABSTRACT_METHOD_INSTANCE
               : PHP_METHOD_INSTANCE;
      }
    };
  }

  /**
   * Returns early, skipping the hierarchy walk, when neither the method nor any of its parameters
   * has attributes. The consumer receives the overriding owner together with the base attribute
   * missing on it.
   */
  private static void processOverridingAttributes(final @NotNull Method method,
                                                  final @NotNull BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    final Collection<PhpAttribute> attributes = method.getAttributes();
    final Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes = getParametersWithIndicesAttributes(method);
    if (attributes.isEmpty() && parametersAttributes.isEmpty()) {
      return;
    }

    // Returning true keeps the walk going over all overriding methods; each member is cast to
    // Method because it overrides a method.
    PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
      processOverridingAttributes(attributes, (Method)member, consumer);
      processOverridingParameterAttributes(parametersAttributes, (Method)member, consumer);
      return true;
    });
  }

  /**
   * Keys are zero-based parameter positions, and only parameters with at least one attribute get
   * an entry; for example, with attributes only on the second parameter the map holds just key 1.
   */
  private static @NotNull Int2ObjectMap<Collection<PhpAttribute>> getParametersWithIndicesAttributes(final Method method) {
    Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes = new Int2ObjectOpenHashMap<>();
    final Parameter[] parameters = method.getParameters();
    for (int i = 0; i < parameters.length; i++) {
      final Collection<PhpAttribute> paramAttributes = parameters[i].getAttributes();
      if (!paramAttributes.isEmpty()) {
        parametersAttributes.put(i, paramAttributes);
      }
    }
    return parametersAttributes;
  }

  /**
   * Parameters are paired by position, not by name. Overriding parameters beyond the base method's
   * count find no key and are skipped, and base parameters past the overrider's count are never
   * checked.
   */
  private static void processOverridingParameterAttributes(final @NotNull Int2ObjectMap<Collection<PhpAttribute>> parametersAttributes,
                                                           final @NotNull Method method,
                                                           final @NotNull BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    final Parameter[] overridingParameters = method.getParameters();
    for (int i = 0; i < overridingParameters.length; i++) {
      if (parametersAttributes.containsKey(i)) {
        processOverridingAttributes(parametersAttributes.get(i), overridingParameters[i], consumer);
      }
    }
  }

  /**
   * An attribute counts as present when the owner has any attribute whose FQN matches under
   * PhpLangUtil.equalsClassNames; arguments are not compared, so a same-class attribute with
   * different arguments suppresses the report.
   */
  private static void processOverridingAttributes(final @NotNull Collection<PhpAttribute> attributesToOverride,
                                                  final @NotNull PhpAttributesOwner overridingAttributesOwner,
                                                  final @NotNull BiConsumer<PhpAttributesOwner, PhpAttribute> consumer) {
    final Collection<PhpAttribute> overridingAttributes = overridingAttributesOwner.getAttributes();
    for (final PhpAttribute attributeToOverride : attributesToOverride) {
      if (!ContainerUtil.exists(overridingAttributes,
                                overridingAttribute -> PhpLangUtil.equalsClassNames(attributeToOverride.getFQN(),
                                                                                    overridingAttribute.getFQN()))
      ) {
        consumer.accept(overridingAttributesOwner, attributeToOverride);
      }
    }
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Attributes exist only from PHP 8.0 on, so the inspection does not run for lower language
    // levels.
    return PhpLanguageLevel.PHP800;
  }

  /**
   * Shared fix instances hold no state of their own; they differ only in the family name shown to
   * the user.
   */
  private static final LocalQuickFix PHP_METHOD_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.to.overridden.method");
    }
  };

  private static final LocalQuickFix PHP_ABSTRACT_METHOD_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.to.overridden.method.of.abstract.method");
    }
  };

  private static final LocalQuickFix PHP_PARAMETER_INSTANCE = new PhpAddAttributeToOverriddenEntityQuickFix() {
    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.add.attribute.to.overridden.parameter");
    }
  };

  private abstract static class PhpAddAttributeToOverriddenEntityQuickFix extends ModCommandQuickFix {
    @Override
    public @NotNull ModCommand perform(final @NotNull Project project, final @NotNull ProblemDescriptor descriptor) {
      // The problem is registered on the base attribute, so the descriptor's start element leads
      // back to it; without one, or without an enclosing method, the fix returns a no-op command.
      final PhpAttribute attribute = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpAttribute.class);
      if (attribute == null) return ModCommand.nop();

      final PhpAttributesOwner attributeOwner = (PhpAttributesOwner)attribute.getParent().getParent();
      final Method method = PhpPsiUtil.getParentOfClass(attribute, Method.class);
      if (method == null) return ModCommand.nop();

      // The search is run again from the base method; only owners missing this exact attribute
      // object, and of the same kind as its owner, are kept.
      Set<PhpAttributesOwner> ownerList = new HashSet<>();
      processOverridingAttributes(method, (owner, missingAttribute) -> {
        // Identity comparison works because the consumer is handed the base method's own attribute
        // instances, the same element the descriptor points at; sameElements then drops owners of
        // the other kind, so a method attribute is never added to a parameter.
        if (missingAttribute == attribute && sameElements(attributeOwner, owner)) {
          ownerList.add(owner);
        }
      });
      return ModCommand.psiUpdate(ActionContext.from(descriptor), updater -> {
        // Targets are mapped to writable copies for the update session before editing; each gets a
        // newly built list inserted before its first child, so the attribute comes ahead of the
        // declaration, and that inserted list then has its references shortened.
        for (PhpAttributesOwner owner : ContainerUtil.map(ownerList, updater::getWritable)) {
          PhpAttributesList attributesListToAdd = createAttributesListWithExpandedFQNs(project, attribute);
          shortenClassReferences((PhpPsiElement)owner.addBefore(attributesListToAdd, owner.getFirstChild()));
        }
      });
    }

    /**
     * Builds the list from the text of a copy whose references were made fully qualified, so the
     * inserted attribute names the same classes and constants even where the target file's imports
     * differ.
     */
    private static @NotNull PhpAttributesList createAttributesListWithExpandedFQNs(final @NotNull Project project,
                                                                                   final PhpAttribute attribute) {
      final PsiElement copy = attribute.copy();
      expandFQNsInCopyReferences(project, attribute, copy);

      return PhpPsiElementFactory.createAttributesList(project, copy.getText());
    }

    /**
     * Replacements are gathered first and applied afterwards: replacing during the loop would
     * shift the copy's text ranges and break the offset mapping to the original for later
     * references.
     */
    private static void expandFQNsInCopyReferences(final @NotNull Project project, final PhpAttribute attribute, final PsiElement copy) {
      Map<PhpReference, String> replacements = new HashMap<>();
      for (PhpReference reference : getChildrenToReplaceFQNs(copy)) {
        // resolve the reference at the same offset in the original attribute, since the copy is not in a file
        final PsiElement at = attribute
          .getContainingFile()
          .findElementAt(reference
                           .getTextRange()
                           .shiftRight(attribute.getTextRange().getStartOffset())
                           .getStartOffset());
        // For example, a reference at offset 2 inside the copy of an attribute that starts at file
        // offset 100 is resolved from the element at offset 102.
        final PhpReference ref = PhpPsiUtil.getParentOfClass(at, false, PhpReference.class);
        assert ref != null;
        final @Nullable String fqn = ref.getFQN();
        // References without an FQN keep their original text in the copy.
        if (fqn != null) {
          replacements.put(reference, fqn);
        }
      }

      for (Map.Entry<PhpReference, String> entry : replacements.entrySet()) {
        entry.getKey().replace(PhpPsiElementFactory.createClassReference(project, entry.getValue()));
      }
    }

    /**
     * Both class and constant references are gathered, since attribute arguments can name either.
     */
    private static @Unmodifiable Collection<PhpReference> getChildrenToReplaceFQNs(final PsiElement copy) {
      return ContainerUtil.union(
        PhpPsiUtil.findChildrenNonStrict(copy, ClassReference.class),
        PhpPsiUtil.findChildrenNonStrict(copy, ConstantReference.class)
      );
    }

    /**
     * Two methods always match, because each overrider has a single method owner; parameters must
     * also have equal names under PhpLangUtil.equalsParameterNames, and any other kind of owner
     * never matches.
     */
    private static boolean sameElements(final PhpAttributesOwner one, final PhpAttributesOwner another) {
      if (one instanceof Method) {
        return another instanceof Method;
      } else if (one instanceof Parameter) {
        return another instanceof Parameter && PhpLangUtil.equalsParameterNames(another.getName(), one.getName());
      }
      return false;
    }
  }

  /**
   * Passes each class and constant reference in the inserted list to
   * PhpMoveFileConstantProcessor's import replacement, turning the fully qualified names written
   * by the fix into references that go through imports.
   */
  public static void shortenClassReferences(PhpPsiElement addedAttribute) {
    for (PhpReference reference : PhpAddAttributeToOverriddenEntityQuickFix.getChildrenToReplaceFQNs(addedAttribute)) {
      PhpMoveFileConstantProcessor
        .replaceReferenceWithResolvedImport(reference.getProject(), addedAttribute, reference);
    }
  }
}
