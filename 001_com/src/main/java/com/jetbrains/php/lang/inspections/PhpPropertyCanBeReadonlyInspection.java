/*
 * Reports constructor-promoted properties that are typed, private or privately settable, not yet
 * readonly and without hooks, and that no method of the class modifies or unsets apart from the
 * implicit promotion assignment. The visitor builds a name-keyed map of such candidates, then
 * removePropertiesWrittenInMethod walks each declared method's control flow and deletes every
 * candidate it sees being changed. That map is the state shared by both steps and only ever
 * shrinks, so each loop and the traversal stop as soon as it is empty. Whatever is left is
 * reported with a quick fix that adds the readonly modifier.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpImplicitPromotedFieldAssignmentInstructionImpl;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.controlFlow.dfa.PhpInferredArrayEmptinessProcessor;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldNamesAssignedByTheConstructorIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Map;
import java.util.function.Function;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPropertyCanBeReadonlyInspection extends PhpInspection {
  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethod(Method method) {
        // Only constructors can declare promoted properties, so every other method is ignored
        // here.
        if (method.getMethodType(false) != Method.MethodType.CONSTRUCTOR) return;
        PhpClass clazz = method.getContainingClass();
        if (clazz == null) return;

        // PHP requires readonly properties to be typed, so untyped promoted parameters never
        // qualify. Each promoted parameter is cast straight to Field. If two parameters share a
        // name, the merge function keeps the first one.
        Map<String, Field> privatePromotedProperties = StreamEx.of(method.getParameters())
          .filter(Parameter::isPromotedField)
          .filter(p -> p.getTypeDeclaration() != null)
          .map(p -> (Field)p)
          .filter(f -> (f.getModifier().isPrivate() || f.getModifier().isSetPrivate()) && !f.isReadonly())
          .filter(f -> !f.hasPropertyHooksContainer())
          .toMap(PhpNamedElement::getName, Function.identity(), (f1, f2) -> f1);

        if (privatePromotedProperties.isEmpty()) return;

        // The constructor itself is among the methods visited, so an explicit `$this->x = ...`
        // inside it also removes x. Only the implicit promotion write is exempt.
        for (Method ownMethod : clazz.getOwnMethods()) {
          if (privatePromotedProperties.isEmpty()) return;
          // PhpDocMethod entries are skipped and can never remove a candidate.
          if (!(ownMethod instanceof PhpDocMethod)) removePropertiesWrittenInMethod(ownMethod, privatePromotedProperties);
        }

        // Each field still in the map was never found being written. A field without a name
        // identifier has nothing to highlight and is passed over silently.
        for (Field field : privatePromotedProperties.values()) {
          PsiElement nameIdentifier = field.getNameIdentifier();
          if (nameIdentifier == null) continue;
          holder.registerProblem(
            nameIdentifier,
            PhpBundle.message("inspection.message.property.can.be.readonly"),
            PhpHierarchyChecksInspection.PhpAddReadonlyModifierQuickFix.INSTANCE
          );
        }
      }
    };
  }

  /**
   * Mutates the caller's map in place by removing every candidate that this method's control flow
   * modifies or unsets.
   */
  private static void removePropertiesWrittenInMethod(Method method, Map<String, Field> privatePromotedProperties) {
    PhpEntryPointInstruction entryPoint = method.getControlFlow().getEntryPoint();

    PhpControlFlowUtil.processSuccessors(entryPoint, false, new PhpControlFlowUtil.PhpClosureVisitingInstructionProcessor() {
      @Override
      public boolean processInstruction(PhpInstruction instruction) {
        // Returning false ends the walk early once no candidate remains to be disproved.
        if (privatePromotedProperties.isEmpty()) return false;
        return super.processInstruction(instruction);
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        // The superclass result comes first, so a false from it still ends the traversal.
        if (!super.processAccessFieldByVariableInstruction(instruction)) return false;

        // Exclude implicit assignment of promoted fields
        if (instruction instanceof PhpImplicitPromotedFieldAssignmentInstructionImpl) return true;

        processFieldAccess(instruction, instruction.getFieldName(), instruction.getFieldReference(), privatePromotedProperties);

        return true;
      }

      @Override
      public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
        if (!super.processAccessFieldInObjectContextInstruction(instruction)) return false;

        processFieldAccess(instruction, instruction.getFieldName(), instruction.getFieldReference(), privatePromotedProperties);

        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        if (!super.processArrayAccessInstruction(instruction)) return false;

        // When the index helper finds a field access nested inside this array access, the array
        // access's own kind is checked. As a result, a write to an element, such as
        // `$this->items[] = 1`, counts as modifying the property.
        PhpAccessFieldByVariableInstruction access = PhpFieldNamesAssignedByTheConstructorIndex
          .findFieldReadNestedInArrayAccess(instruction);
        if (access != null) {
          processFieldAccess(instruction, access.getFieldName(), access.getFieldReference(), privatePromotedProperties);
        }

        return true;
      }

      // A candidate is removed only when three conditions all hold: the name matches, the access
      // is an unset or a modifying access, and the reference resolves to the very same Field
      // object (identity, not equality). So `$other->items = []` that resolves to a same-named
      // property of another class leaves the candidate in place.
      private static void processFieldAccess(
        PhpAccessInstruction instruction,
        CharSequence name,
        FieldReference reference,
        Map<String, Field> privatePromotedProperties
      ) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        if (privatePromotedProperties.containsKey(name) &&
            (access.isUnset() || PhpInferredArrayEmptinessProcessor.isModifyingAccess(instruction.getAnchor(), access))) {
          Field targetPromotedProperty = privatePromotedProperties.get(name);
          if (ContainerUtil.exists(reference.multiResolveStrict(Field.class), f -> f == targetPromotedProperty)) {
            privatePromotedProperties.remove(name);
          }
        }
      }
    });
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Readonly properties exist only from PHP 8.1, so the check is off for lower language levels.
    return PhpLanguageLevel.PHP810;
  }
}
