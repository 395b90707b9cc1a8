/*
 * Reports reads of typed instance properties that may run before the property was given a value.
 * The visitor checks each field reference in two stages. First it walks the control flow graph
 * backwards from the read to see whether every path passes a write of the same field through the
 * same variable. If not, and the receiver is a variable or a `new` expression, it looks for
 * reasons the object may still have been set up: writes outside the scope, constructors, magic
 * `__get`, get hooks, default values or untyped declarations. All helpers are stateless static
 * methods, and the control-flow callbacks report their findings through `Ref` holders.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.impl.PhpAccessVariableInstructionImpl;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.library.PhpRuntimeLibraryRootsProvider;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.RWAccess;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldNamesAssignedByTheConstructorIndex;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.psi.search.GlobalSearchScope.allScope;
import static com.jetbrains.php.PhpClassHierarchyUtils.processSuperFields;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.hasMagicMethod;
import static com.jetbrains.php.codeInsight.PhpCodeInsightUtil.isSameElementFieldReference;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.getAccessInstruction;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.processPredecessorsIgnoreBackEdges;
import static com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges;
import static com.jetbrains.php.lang.PhpLangUtil.equalsVariableNames;
import static com.jetbrains.php.lang.PhpLangUtil.isThisReference;
import static com.jetbrains.php.lang.inspections.controlFlow.PhpPrivateFieldCanBeLocalVariableInspection.isReadInstruction;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getOuterParentOfType;
import static com.jetbrains.php.lang.psi.PhpPsiUtil.getScopeHolder;
import static com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldNamesAssignedByTheConstructorIndex.findFieldReadNestedInArrayAccess;

public final class PhpTypedPropertyMightBeUninitializedInspection extends PhpInspection {

  @Override
  protected @NotNull PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Typed properties exist only from PHP 7.4, so lower language levels are never inspected.
    return PhpLanguageLevel.PHP740;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // The flow check runs first, and the receiver-based exclusions below are consulted only
        // for reads it did not explain.
        if (isFieldReadWithoutPreviousInitializingInstructions(fieldReference)) {
          PhpExpression classReference = ObjectUtils.tryCast(PhpPsiUtil.unparenthesize(fieldReference.getClassReference()),
                                                             PhpExpression.class);
          // Receivers other than a variable (which includes `$this`) or a `new` expression are
          // never reported, because none of the later checks can trace where they came from.
          if (classReference instanceof Variable || classReference instanceof NewExpression) {
            // Only variables go through the out-of-scope check, since that check follows the
            // assignments of a named variable.
            if (classReference instanceof Variable && mayBeFieldsInitializedOutOfTheScope((Variable)classReference)) {
              return;
            }
            if (mayBeInitializedOnTheInstanceCreation(classReference, fieldReference)) {
              return;
            }
            holder.registerProblem(fieldReference,
                                   PhpBundle.message("inspection.php.typed.property.might.be.uninitialized.inspection.problem",
                                                     fieldReference.getName()));
          }
        }
      }
    };
  }

  /*
   * A non-static field read that is not preceded by an initializing write on every path.
   */
  private static boolean isFieldReadWithoutPreviousInitializingInstructions(@NotNull FieldReference fieldReference) {
    // The read is considered only when `isConstant()` holds and the reference is not static.
    if (!fieldReference.isConstant() || fieldReference.isStatic()) return false;
    // Without an access instruction for this reference there is no flow to trace, so nothing is
    // reported.
    var instruction = getAccessInstruction(fieldReference, PhpAccessFieldByVariableInstruction.class);
    if (instruction == null) return false;
    PhpAccessInstruction.Access access = instruction.getAccess();
    // Only plain reads and reads by reference are candidates, and each of the three following
    // exclusions can cancel the report.
    return (access.isRead() || access.isReadRef()) &&
           !isBoundWithWriteInFieldArray(fieldReference) &&
           !isNullableFieldPassedByRef(fieldReference) &&
           !hasPreviousAlwaysAccessibleInitializingOrReadInstructions(fieldReference, instruction);
  }

  /**
   * When the field is the base of an array access, the whole access chain decides: for
   * `$this->a['k']['j'] = 1` the outermost access is a write, so the read of `$this->a` is part of
   * that write and is not reported.
   */
  private static boolean isBoundWithWriteInFieldArray(@NotNull FieldReference fieldReference) {
    ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(fieldReference.getParent(), ArrayAccessExpression.class);
    if (arrayAccess != null && arrayAccess.getValue() == fieldReference) {
      // Taking the outermost access makes nested indexes like `$this->a[1][2] = 3` count as one
      // write rather than as inner reads.
      ArrayAccessExpression outerArrayAccess = getOuterParentOfType(arrayAccess, ArrayAccessExpression.class);
      PhpArrayAccessInstruction arrayAccessInstruction = getAccessInstruction(outerArrayAccess, PhpArrayAccessInstruction.class);
      return arrayAccessInstruction != null && !isReadInstruction(arrayAccessInstruction);
    }

    return false;
  }

  /*
   * For read analysis, take into account a case like:
   *   private ?object $prop;
   *   fun(&$this->prop)
   */
  private static boolean isNullableFieldPassedByRef(@NotNull FieldReference fieldReference) {
    // The field must be a direct call argument, accessed for writing (as by-reference arguments
    // are), and resolve to a nullable declared type.
    ParameterList argumentList = ObjectUtils.tryCast(fieldReference.getParent(), ParameterList.class);
    return argumentList != null &&
           fieldReference.isWriteAccess() &&
           isReferencedToNullableTypedProperty(fieldReference);
  }

  /*
   * Walks the control flow backwards from the read, looking for a write of the same field
   * that is reached before the entry point or a reassignment of the variable.
   */
  private static boolean hasPreviousAlwaysAccessibleInitializingOrReadInstructions(@NotNull FieldReference fieldReference,
                                                                                   @NotNull PhpAccessFieldByVariableInstruction instruction) {
    // Holders are needed because the anonymous processor below cannot assign local variables.
    Ref<Boolean> canBeInitialized = Ref.create(Boolean.FALSE);
    Ref<Boolean> canBeUnreachable = Ref.create(Boolean.FALSE);
    // Back edges are ignored, so a write later in a loop body is not treated as coming before the
    // read.
    processPredecessorsIgnoreBackEdges(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction writeFieldReference) {
        // Every access to a field that is not a light read is passed to the same-field check, and
        // a match counts as initialization.
        if (!writeFieldReference.getAccess().isLightRead()) {
          return processInitializingFieldInstruction(writeFieldReference);
        }
        return true;
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction accessVariableInstruction) {
        // A write to the receiver variable itself means earlier field writes belonged to another
        // object, so the path is treated as uninitialized and processing stops here.
        if (equalsVariableNames(instruction.getVariableName(), accessVariableInstruction.getVariableName()) &&
            !isReadInstruction(accessVariableInstruction)) {
          canBeUnreachable.set(Boolean.TRUE);
          return false;
        }
        return true;
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction callInstruction) {
        // A call that gets this exact field by reference counts as initializing it only when the
        // field's declared type is nullable.
        if (isAnalyzingFieldPassedByRef(callInstruction.getFunctionReference()) &&
            isReferencedToNullableTypedProperty(fieldReference)) {
          canBeInitialized.set(Boolean.TRUE);
          return false;
        }
        return true;
      }

      private boolean isAnalyzingFieldPassedByRef(@NotNull FunctionReference functionReference) {
        // With no receiver variable name, no argument can be matched to this field.
        if (instruction.getVariableName() == null) return false;
        return StreamEx.of(functionReference.getParameters())
          .select(FieldReference.class)
          .filter(argument -> isSameElementFieldReference(argument, instruction.getVariableName(), instruction.getFieldName()))
          .anyMatch(RWAccess::isWriteAccess);
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction writeInstruction) {
        // An array write whose base is this field, such as `$this->list[] = 1`, is counted as
        // initializing the field.
        if (!isReadInstruction(writeInstruction)) {
          PhpAccessFieldByVariableInstruction nestedFieldInstruction = findFieldReadNestedInArrayAccess(writeInstruction);
          return processInitializingFieldInstruction(nestedFieldInstruction);
        }

        return true;
      }

      private boolean processInitializingFieldInstruction(@Nullable PhpAccessFieldByVariableInstruction fieldReference) {
        if (fieldReference != null && instruction.isSameFieldReference(fieldReference)) {
          canBeInitialized.set(Boolean.TRUE);
          return false;
        }
        return true;
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the entry point means some path leads from the start to the read without
        // meeting a write, and processing continues.
        canBeUnreachable.set(Boolean.TRUE);
        return true;
      }
    });
    // A write must be found and no path may reach the entry point or a rewrite of the variable.
    // For `if ($c) $this->x = 1; echo $this->x;` the path without the branch reaches the entry
    // point, so the result is false and the read stays a candidate.
    return canBeUnreachable.get() == Boolean.FALSE && canBeInitialized.get() == Boolean.TRUE;
  }

  /**
   * When the variable cannot be shown to hold a fresh `new` object, the read is excused unless it
   * goes through `$this` inside the constructor of a class that is not abstract. A call or light
   * read found before the `new` excuses it even there.
   */
  private static boolean mayBeFieldsInitializedOutOfTheScope(@NotNull Variable variable) {
    Ref<Boolean> canContainTransitiveFieldAssignments = Ref.create(Boolean.FALSE);
    if (!isDefinedByConstructorCallAssignment(variable, canContainTransitiveFieldAssignments)) {
      return canContainTransitiveFieldAssignments.get() == Boolean.TRUE ||
             !isInsideConstructorOfReferredClass(variable) ||
             isInsideMethodOfAbstractClass(variable);
    }

    return false;
  }

  /**
   * Any one of these suffices: a `__get` on the receiver class, no typed property without default
   * among the resolved fields, a get hook, or a constructor that assigns the field.
   */
  private static boolean mayBeInitializedOnTheInstanceCreation(@NotNull PhpExpression classReference, @NotNull FieldReference fieldReference) {
    return isReferredClassContainsMagicGetter(classReference) ||
           !isReferencedToNotInitializedTypedProperty(fieldReference) ||
           isReferredFieldContainsGetHook(fieldReference) ||
           mayBeInitializedInConstructors(classReference, fieldReference);
  }

  /**
   * Constructor assignments excuse the read only outside that constructor's own `$this`. Reads
   * inside the constructor are left to the flow check, which already examined the writes before
   * them.
   */
  private static boolean mayBeInitializedInConstructors(@NotNull PhpExpression variable, @NotNull FieldReference fieldReference) {
    String fieldName = fieldReference.getName();
    return fieldName != null &&
           !isInsideConstructorOfReferredClass(variable) &&
           getConstructors(variable.getProject(), variable).anyMatch(constructor -> containsFieldAssignmentsByName(constructor, fieldName));
  }

  /*
   * Checks that the variable is assigned a "new" expression on every path before its use,
   * with no calls or light reads in between that could change the instance state.
   */
  private static boolean isDefinedByConstructorCallAssignment(@NotNull Variable variable,
                                                              @NotNull Ref<Boolean> canContainTransitiveFieldAssignments) {
    // Without a variable access instruction, the variable cannot be tied to a `new`, and false is
    // returned with the transitive flag left unset.
    var analyzingInstruction = getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (analyzingInstruction == null) return false;
    Ref<Boolean> isAssignedByConstructorCall = Ref.create(Boolean.FALSE);
    Ref<Boolean> assignmentsCanBeUnreachable = Ref.create(Boolean.FALSE);
    processPredecessorsIgnoreInitialBackEdges(analyzingInstruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        assignmentsCanBeUnreachable.set(Boolean.TRUE);
        return true;
      }

      @Override
      public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
        // A call that the index reports may change the instance through this variable could have
        // assigned fields, so the transitive flag is set.
        if (PhpFieldNamesAssignedByTheConstructorIndex.canAffectTheInstanceStateByVariableName(instruction,
                                                                                               analyzingInstruction.getVariableName())) {
          canContainTransitiveFieldAssignments.set(Boolean.TRUE);
          return false;
        }
        return true;
      }

      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        if (PhpLangUtil.equalsVariableNames(analyzingInstruction.getVariableName(), instruction.getVariableName())) {
          // The first write met on a path ends that path: a `new` value marks construction, and
          // any other value means the origin is unknown.
          if (!isReadInstruction(instruction)) {
            // The cast assumes every variable access instruction here is the `Impl` class, because
            // that class exposes the assigned value.
            if (isAssignsConstructorCall((PhpAccessVariableInstructionImpl)instruction)) {
              isAssignedByConstructorCall.set(Boolean.TRUE);
            }
            else {
              assignmentsCanBeUnreachable.set(Boolean.TRUE);
            }

            return false;
          }

          // A light read of the variable before its assignment may pass the object somewhere that
          // sets its fields.
          if (instruction.getAccess().isLightRead()) {
            canContainTransitiveFieldAssignments.set(Boolean.TRUE);
            return false;
          }
        }
        return true;
      }

      // Chained assignments are unwrapped, so in `$a = $b = new C()` the value of the outer
      // assignment is `$b = new C()` and the loop goes down to `new C()`.
      private static boolean isAssignsConstructorCall(@NotNull PhpAccessVariableInstructionImpl instruction) {
        PsiElement value = instruction.getAssignedValue();
        while (value instanceof AssignmentExpression) {
          value = ((AssignmentExpression)value).getValue();
        }

        return PhpPsiUtil.unparenthesize(value) instanceof NewExpression;
      }
    });
    // All three conditions must hold: a `new` was found, no path reached the entry point or a
    // non-`new` write, and nothing between could have changed the instance.
    return isAssignedByConstructorCall.get() == Boolean.TRUE &&
           assignmentsCanBeUnreachable.get() == Boolean.FALSE &&
           canContainTransitiveFieldAssignments.get() == Boolean.FALSE;
  }

  /**
   * A resolved field qualifies when it has a declared type, no default value presentation, and is
   * not declared under the runtime library roots. One such field is enough.
   */
  private static boolean isReferencedToNotInitializedTypedProperty(@NotNull FieldReference fieldReference) {
    return StreamEx.of(fieldReference.multiResolveStrict(FieldImpl.class))
      .filter(field -> !field.getDeclaredType().isEmpty())
      .filterBy(Field::getDefaultValuePresentation, null)
      .anyMatch(Predicate.not(PhpTypedPropertyMightBeUninitializedInspection::isBelongsToStubRoots));
  }

  private static boolean isBelongsToStubRoots(@NotNull PsiElement element) {
    Set<VirtualFile> roots = PhpRuntimeLibraryRootsProvider.getLibraryRoots(element.getProject());
    // The check uses the virtual file of the field's containing file, so it depends on the file's
    // location and not on the field itself.
    return VfsUtilCore.isUnder(element.getContainingFile().getVirtualFile(), roots);
  }

  /**
   * One resolved field with a nullable declared type is enough.
   */
  private static boolean isReferencedToNullableTypedProperty(@NotNull FieldReference fieldReference) {
    return fieldReference.multiResolveStrict(FieldImpl.class).stream()
                         .map(PhpTypedElement::getDeclaredType)
                         .anyMatch(PhpType::isNullable);
  }

  private static boolean isInsideConstructorOfReferredClass(@NotNull PhpExpression variable) {
    // Only `$this` can refer to the class whose constructor is running, so any other variable
    // returns false at once.
    if (!isThisReference(variable)) return false;
    PhpScopeHolder holder = getScopeHolder(variable);
    return holder instanceof Method && ((Method)holder).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  private static boolean isInsideMethodOfAbstractClass(@NotNull Variable variable) {
    Method method = ObjectUtils.tryCast(PhpPsiUtil.getScopeHolder(variable), Method.class);
    PhpClass containingClass = method != null ? method.getContainingClass() : null;
    return containingClass != null && containingClass.isAbstract();
  }

  private static boolean isReferredClassContainsMagicGetter(@NotNull PhpExpression classReference) {
    Project project = classReference.getProject();
    var type = classReference.getGlobalType();
    // The receiver's global type may name several classes, and `__get` is looked up across them
    // through the index.
    return hasMagicMethod(type, PhpIndex.getInstance(project), "__get");
  }

  /**
   * Each resolved field is checked for its own get hook, then its inherited fields are walked.
   * Abstract super fields are skipped without stopping the walk.
   */
  private static boolean isReferredFieldContainsGetHook(@NotNull FieldReference fieldReference) {
    Collection<FieldImpl> fields = fieldReference.multiResolveStrict(FieldImpl.class);
    Ref<Boolean> containsHook = Ref.create(Boolean.FALSE);
    fields.forEach(field -> {
      if (ContainerUtil.exists(field.getPropertyHooksList(), hook -> hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET)) {
        containsHook.set(Boolean.TRUE);
        // This return ends only the lambda call for the current field. The remaining resolved
        // fields are still visited, which does not change a result already set to true.
        return;
      }
      processSuperFields(field, (superField, superClass, baseClass) -> {
        if (superField.isAbstract()) return true;
        if (ContainerUtil.exists(superField.getPropertyHooksList(),
                                 hook -> hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET)) {
          containsHook.set(Boolean.TRUE);
          return false;
        }
        return true;
      });
    });
    return containsHook.get();
  }

  /**
   * Each type of the receiver's global type is resolved by its fully qualified name, possibly to
   * several classes. Classes without a constructor are dropped.
   */
  private static @NotNull StreamEx<Method> getConstructors(@NotNull Project project, @NotNull PhpExpression variable) {
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    return StreamEx.of(variable.getGlobalType().getTypes())
      .map(phpIndex::getClassesByFQN)
      .flatMap(Collection::stream)
      .map(PhpClass::getConstructor)
      .nonNull();
  }

  /**
   * The constructor body is not parsed. Instead the field-name index is read under the fully
   * qualified name of the class that declares the constructor, which may be a parent of the
   * receiver's class.
   */
  private static boolean containsFieldAssignmentsByName(@NotNull Method constructor, @NotNull String fieldName) {
    PhpClass phpClass = constructor.getContainingClass();
    if (phpClass == null) return false;
    Ref<Boolean> hasFieldAssignment = Ref.create(Boolean.FALSE);
    FileBasedIndex.getInstance().processValues(
      PhpFieldNamesAssignedByTheConstructorIndex.KEY,
      phpClass.getFQN(),
      null,
      (file, assignedFieldNames) -> {
        // Processing stops at the first file whose indexed names say the field can be assigned.
        if (assignedFieldNames.canBeAssigned(fieldName)) {
          hasFieldAssignment.set(Boolean.TRUE);
          return false;
        }
        return true;
      },
      allScope(phpClass.getProject())
    );
    return hasFieldAssignment.get();
  }
}
