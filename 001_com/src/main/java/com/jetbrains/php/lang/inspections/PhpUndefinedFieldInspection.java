/*
 * Reports PHP field references that resolve to no declared property, and decides how severe each
 * report is. The base visitor finds unresolved references and calls the two hooks below: one for
 * access through magic methods, one for dynamically declared or missing fields. The static helpers
 * walk the control flow backwards from a field access. They look for an earlier write to the same
 * field on an equivalent receiver, or an isset or non-empty guard on it, and fall back to a
 * property_exists guard. The public option fields drive which cases are reported.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInsight.PsiEquivalenceUtil;
import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.module.ModuleUtilCore;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpSwitchCaseAwareInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConditionInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpEntryPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.PhpConditionDFAnalyzer;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddFieldDeclarationQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddPropertyQuickFix;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEmpty;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpIsset;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;

public final class PhpUndefinedFieldInspection extends PhpUndefinedMemberInspection {
  @IntentionName
  public static final String ADD_PROPERTY_FIX_NAME = PhpBundle.message("add.property");

  private static final PhpAddPropertyQuickFix ADD_PROPERTY_FIX = new PhpAddPropertyQuickFix();

  /**
   * Both fixes are shared static instances, so they must keep no per-problem state; getFixes in
   * the base class presumably draws from this array.
   */
  public static final LocalQuickFix[] FIXES = new LocalQuickFix[]{
    PhpAddFieldDeclarationQuickFix.INSTANCE,
    ADD_PROPERTY_FIX
  };

  /**
   * The message is read from the bundle on each call rather than cached in a static field.
   */
  @InspectionMessage
  private static String getPROBLEM_1() {return PhpBundle.message("inspection.undefined.field.problem1");}

  /**
   * The checkbox ids in getOptionsPane name these fields exactly, so renaming a field breaks its
   * option binding.
   */
  public boolean NOTIFY_ACCESS_VIA_MAGIC_METHOD = true;
  public boolean NOTIFY_DYNAMIC_READ = true;

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // isWarnOnMixed is read once, when the visitor is built, so a changed setting only takes
    // effect for visitors built afterwards.
    return new PhpUndefinedClassVisitorBase(holder, isOnTheFly, isWarnOnMixed()) {
      @Override
      protected void checkMagicMethodAccess(FieldReference reference, Project project, final PsiElement psi) {
        // Fixes are offered only when the target class is in project sources; the rename fix is
        // appended to the field fixes.
        LocalQuickFix[] fixes = (isClassQuickFixApplicable(project, psi)) ?
                                PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, getFixes(reference)) : LocalQuickFix.EMPTY_ARRAY;

        // The fixes are built even when the option is off, but then nothing is registered.
        if (isNotifyAccessViaMagicMethod()) {
          holder.registerProblem(psi, getPROBLEM_1(), ProblemHighlightType.WEAK_WARNING, fixes);
        }
      }

      @Override
      protected void checkDynamicDeclaration(FieldReference reference,
                                             Project project,
                                             final PsiElement psi,
                                             PhpAccessInstruction.Access access,
                                             PhpUndefinedMethodInspection.Reachability reachability,
                                             PhpType classReferenceType,
                                             boolean probablyUndefined) {
        // A pure write to a dynamic reference, such as `$o->x = 1`, is how a dynamic property gets
        // declared, so it is never reported. A compound access such as `$o->x .= 1` is both read
        // and write and falls through.
        if (reference.getReferenceType() == PhpModifier.State.DYNAMIC && access.isWrite() && !access.isRead()) {
          return;
        }

        // A dynamic read that data flow shows is only undefined on some paths gets a weak warning
        // with no fixes, and no full descriptor is built.
        if (reference.getReferenceType() == PhpModifier.State.DYNAMIC && isNotifyDynamicRead() && access.isRead() && probablyUndefined) {
          myHolder.registerProblem(psi, PhpBundle.message("inspection.probably.undefined.property"),
                                   ProblemHighlightType.WEAK_WARNING);
          return;
        }

        // The read check comes from the reference's own access, not the access parameter, and it
        // also covers non-dynamic references. With dynamic reads disabled, every read is silent.
        if (!isNotifyDynamicRead() && PhpCodeInsightUtil.getAccess(reference).isRead()) {
          return;
        }

        myHolder.registerProblem(createDescriptor(psi, reference, reachability, classReferenceType));
      }

      // Builds the standard undefined-property problem, with wording and severity chosen from the
      // reachability.
      private ProblemDescriptor createDescriptor(PsiElement nameIdentifier,
                                                 FieldReference reference,
                                                 PhpUndefinedMethodInspection.Reachability reachability,
                                                 PhpType type) {
        LocalQuickFix[] fixes = (isClassQuickFixApplicable(nameIdentifier.getProject(), nameIdentifier)) ?
                                PhpRenameWrongReferenceQuickFix.appendQuickFix(reference, getFixes(reference)) : LocalQuickFix.EMPTY_ARRAY;
        // The message templates take a choice argument: MIGHT_BE_DEFINED gives 1, and any other
        // reachability gives 0. So a field guarded by property_exists on some paths selects the
        // softer wording.
        int reachabilityChoice = reachability == PhpUndefinedMethodInspection.Reachability.MIGHT_BE_DEFINED ? 1 : 0;
        // Interactive highlighting names the class type, shortened relative to the reference's
        // namespace; batch runs use the shorter template without the type.
        String template = myIsOnTheFly ?
                          PhpBundle.message("property.is.undefined.in.class",
                                            type.toStringRelativized(reference.getNamespaceName()),
                                            reachabilityChoice) :
                          PhpBundle.message("property.is.undefined", reachabilityChoice);
        ProblemHighlightType highlightType = reachability == PhpUndefinedMethodInspection.Reachability.MIGHT_BE_DEFINED
                                             ? ProblemHighlightType.WEAK_WARNING
                                             : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;

        return InspectionManager
          .getInstance(nameIdentifier.getProject())
          .createProblemDescriptor(nameIdentifier, template, myIsOnTheFly, fixes, highlightType);
      }
    };
  }

  /**
   * True when data flow proves the field was set along every path, with isset and empty guards
   * taken in their negated sense. Because performDFA is called with the inverted result, a guard
   * counts on the branch where it failed instead of where it held.
   */
  public static boolean isExplicitlyNotDefined(FieldReference reference) {
    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return false;
    }

    // Both flags start false, so a reference with no access instruction reports false.
    Ref<Boolean> canBeDefined = new Ref<>(false);
    Ref<Boolean> canBeUndefined = new Ref<>(false);

    processDfaReachability(reference, canBeDefined, canBeUndefined, new MyReachingDefinitionDFAnalyzer(classReference, reference.getName(), null) {
      @Override
      public @NotNull PhpReachingDefinitionDFAnalyzer.Result performDFA(@NotNull PhpConditionInstruction instruction) {
        return performDFA(instruction.getCondition(), !instruction.getResult());
      }
    });

    return canBeDefined.get() && !canBeUndefined.get();
  }

  /**
   * Gathers every class that uses any trait named in the type. The answer is true only if there is
   * at least one such class and each one's type has the magic method; for example, trait T used by
   * A and B where only A has `__get` gives false.
   */
  public static boolean isTraitWithMagicMethodsInAllUsages(@NotNull PhpType type, @NotNull PhpIndex index, @NotNull String magicMethod) {
    List<PhpClass> traitUsages = type.getTypes().stream().flatMap(t -> index.getTraitsByFQN(t).stream())
      .flatMap(trait -> index.getTraitUsages(trait).stream()).toList();
    if (traitUsages.isEmpty()) {
      return false;
    }
    return traitUsages.stream().map(PhpTypedElement::getType).allMatch(ut -> PhpCodeInsightUtil.hasMagicMethod(ut, index, magicMethod));
  }

  /**
   * Convenience overload: the analyzer uses the field's own name and no write processor.
   */
  public static void processDfaReachability(FieldReference reference, Ref<Boolean> canBeDefined, Ref<Boolean> canBeUndefined) {
    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return;
    }

    processDfaReachability(reference, canBeDefined, canBeUndefined, new MyReachingDefinitionDFAnalyzer(classReference, reference.getName(), null));
  }

  public static void processDfaReachability(FieldReference reference,
                                            Ref<Boolean> canBeDefined,
                                            Ref<Boolean> canBeUndefined,
                                            MyReachingDefinitionDFAnalyzer analyzer) {
    // Without a field access instruction in the control flow, the refs are left exactly as the
    // caller set them.
    PhpAccessFieldByVariableInstruction instruction = PhpControlFlowUtil.getAccessInstruction(reference, PhpAccessFieldByVariableInstruction.class);

    if (instruction == null) {
      return;
    }

    // A light read, such as the access inside isset, counts as defined on all paths and overrides
    // any earlier flag values.
    if (instruction.getAccess().isLightRead()) {
      canBeDefined.set(true);
      canBeUndefined.set(false);
      return;
    }

    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return;
    }

    String fieldName = reference.getName();
    processReachability(classReference, fieldName, instruction, canBeDefined, canBeUndefined, null, analyzer);
  }

  /**
   * Callers must pass refs set to false, because the walk below only ever sets them to true. A
   * field defined on every path is DEFINED. Otherwise the result comes from whether a
   * property_exists check on the receiver reaches this point.
   */
  public static @NotNull PhpUndefinedMethodInspection.Reachability getReachability(FieldReference reference,
                                        Ref<Boolean> canBeDefined,
                                        Ref<Boolean> canBeUndefined) {
    PhpExpression classReference = reference.getClassReference();

    if (classReference == null) {
      return PhpUndefinedMethodInspection.Reachability.UNDEFINED;
    }

    processDfaReachability(reference, canBeDefined, canBeUndefined);

    if (canBeDefined.get() && !canBeUndefined.get()) {
      return PhpUndefinedMethodInspection.Reachability.DEFINED;
    }

    // The instruction may be null; performReachingDefinition receives it unchanged.
    PhpAccessInstruction classReferenceAccessInstruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
    String fieldName = reference.getName();

    if (fieldName != null) {
      return PhpUndefinedMethodInspection.performReachingDefinition(new PhpFieldExistsReachingDFAnalyzer(classReference, fieldName), classReferenceAccessInstruction);
    } else {
      return PhpUndefinedMethodInspection.Reachability.UNDEFINED;
    }
  }

  public static boolean noResolvedDeclarationExists(PhpReference reference) {
    return allFieldsDynamicallyInitialized(resolve(reference));
  }

  /**
   * ContainerUtil.and is true for an empty collection, so a reference that resolves to nothing
   * also counts as having no declaration.
   */
  static public boolean allFieldsDynamicallyInitialized(Collection<? extends PsiElement> resolve) {
    return ContainerUtil.and(resolve, e -> e instanceof PhpClassImpl.MyRenamableFakePsiElement && isDynamicallyInitialised((PhpClassImpl.MyRenamableFakePsiElement)e));
  }

  /**
   * Constructor-initialised fields count as declared. Fields set in PHPUnit setUp methods count as
   * declared only when the containing class extends the root test class.
   */
  private static boolean isDynamicallyInitialised(PhpClassImpl.MyRenamableFakePsiElement e) {
    return switch (e.getInitPlace()) {
      case CONSTRUCTOR -> false;
      case PHPUNIT_SETUP, PHPUNIT_SETUP_BEFORE_CLASS -> !PhpUnitUtil.extendsRootTestClass(e.getContainingClass());
      case DYNAMIC -> true;
    };
  }

  /**
   * Dynamically declared field elements are dropped from the resolve results, so only
   * declarations, including fake initialised fields, remain.
   */
  public static @NotNull Collection<PsiElement> resolve(PhpReference reference) {
    return Arrays.stream(reference.multiResolve(false)).map(ResolveResult::getElement).filter(e -> !(e instanceof FieldReferenceImpl.DynamicallyDeclaredField))
      .collect(Collectors.toList());
  }

  public static void processReachability(@NotNull PhpExpression classReference,
                                         final @Nullable String fieldName,
                                         PhpInstruction instruction,
                                         final Ref<Boolean> canBeDefined,
                                         final Ref<Boolean> canBeUndefined,
                                         final @Nullable Consumer<FieldReference> fieldNameProcessor) {
    // This overload passes the same processor to the analyzer, so it sees writes and isset or
    // empty operands alike.
    processReachability(classReference, fieldName, instruction, canBeDefined, canBeUndefined, fieldNameProcessor, new MyReachingDefinitionDFAnalyzer(classReference, fieldName, fieldNameProcessor));
  }

  private static void processReachability(@NotNull PhpExpression classReference,
                                         final @Nullable String fieldName,
                                         PhpInstruction instruction,
                                         final Ref<Boolean> canBeDefined,
                                         final Ref<Boolean> canBeUndefined,
                                         final @Nullable Consumer<FieldReference> fieldNameProcessor,
                                         MyReachingDefinitionDFAnalyzer analyzer) {
    // Walks predecessors backwards from the access; initial back edges are ignored, so a loop body
    // is not treated as reaching its own start. A hook returning false stops the walk along that
    // path.
    PhpControlFlowUtil.processPredecessorsIgnoreInitialBackEdges(instruction, false, new PhpSwitchCaseAwareInstructionProcessor<PhpReachingDefinitionDFAnalyzer.Result>() {
      @Override
      protected PhpConditionDFAnalyzer<PhpReachingDefinitionDFAnalyzer.Result> getAnalyzer() {
        return analyzer;
      }

      @Override
      protected boolean processBaseConditionInstruction(PhpConditionInstruction conditionInstruction) {
        // Condition instructions with no condition expression never stop the walk. Otherwise the
        // analyzer's verdict is applied to the refs, and that decides whether to continue past the
        // guard.
        return conditionInstruction.getCondition() == null || performDFA(conditionInstruction).apply(canBeDefined, canBeUndefined);
      }

      @Override
      public boolean processEntryPointInstruction(PhpEntryPointInstruction instruction) {
        // Reaching the function entry means some path arrives without any definition, so the field
        // can be undefined.
        canBeUndefined.set(true);
        return true;
      }

      @Override
      public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();

        // Writes by reference, as in `$a = &$o->f`, also create the field.
        if (access.isWrite() || access.isWriteRef()) {
          FieldReference writeFieldRef = ObjectUtils.tryCast(instruction.getAnchor(), FieldReference.class);
          if (writeFieldRef != null) {
            if (!processWriteFieldRef(writeFieldRef)) {
              return false;
            }
          }
        }

        return true;
      }

      // Receivers are compared by PSI equivalence, so `$this->f` and a later `$this->f` match,
      // while another variable holding the same object does not. The processor sees every write to
      // that receiver, whatever the field name, and only a matching name ends the path as defined.
      private boolean processWriteFieldRef(FieldReference writeFieldRef) {
        PhpExpression writeClassRef = writeFieldRef.getClassReference();

        if (writeClassRef != null && PsiEquivalenceUtil.areElementsEquivalent(classReference, writeClassRef)) {
          if (fieldNameProcessor != null) {
            fieldNameProcessor.accept(writeFieldRef);
          }

          if (fieldName != null && PhpLangUtil.equalsClassNames(writeFieldRef.getName(), fieldName)) {
            canBeDefined.set(true);
            return false;
          }
        }
        return true;
      }

      @Override
      public boolean processArrayAccessInstruction(PhpArrayAccessInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();

        // An element write such as `$o->f[] = 1` defines `$o->f`, so the array access's base value
        // is checked as a field write.
        if (access.isWrite() || access.isWriteRef()) {
          ArrayAccessExpression arrayAccess = ObjectUtils.tryCast(instruction.getAnchor(), ArrayAccessExpression.class);
          FieldReference writeFieldRef = arrayAccess != null ? ObjectUtils.tryCast(arrayAccess.getValue(), FieldReference.class) : null;
          if (writeFieldRef != null) {
            if (!processWriteFieldRef(writeFieldRef)) {
              return false;
            }
          }
        }

        return true;
      }
    });
  }

  /**
   * Extends the reaching-definition analysis so that a guard like `isset($o->f)` counts as a
   * definition of field f on receiver `$o`.
   */
  private static class MyReachingDefinitionDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {
    private final @NotNull PsiElement myReference;
    private final String myName;
    private final @Nullable Consumer<FieldReference> myFieldNameProcessor;

    private MyReachingDefinitionDFAnalyzer(@NotNull PsiElement classReference,
                                           @Nullable String fieldName,
                                           final @Nullable Consumer<FieldReference> fieldNameProcessor) {
      // The receiver expression to match; only field references whose receiver is equivalent to it
      // are considered.
      myReference = classReference;
      myName = fieldName;
      myFieldNameProcessor = fieldNameProcessor;
    }

    @Override
    public @NotNull Result performDFA(@Nullable PsiElement condition, boolean result) {
      if (condition instanceof PhpIsset) {
        Result dfaResult = new Result();

        // isset defines its operands only on the branch where it is true; the false branch yields
        // an empty result.
        if (result) {
          for (PhpExpression expression : ((PhpIsset)condition).getVariables()) {

            if (!processExpression(dfaResult, expression)) break;
          }
        }
        return dfaResult;
      } else if (condition instanceof PhpEmpty) {
        Result dfaResult = new Result();

        // empty is the opposite: only the not-empty branch implies the operands are set.
        if (!result) {
          for (PhpExpression expression : ((PhpEmpty)condition).getVariables()) {
            if (!processExpression(dfaResult, expression)) break;
          }
        }
        return dfaResult;
      } else {
        return super.performDFA(condition, result);
      }
    }

    /**
     * Walks down the receiver chain of one operand. For `isset($o->f->g)` with receiver `$o`, the
     * first step fails because `$o->f` is not `$o`. Unwrapping reaches `$o->f`, whose receiver
     * matches, so f is marked defined and false stops the scan of the remaining operands.
     */
    private boolean processExpression(Result dfaResult, PhpExpression expression) {

      for (; expression != null; expression = unwrapExpression(expression)) {
        if (expression instanceof FieldReference) {
          PhpExpression issetClassReference = ((FieldReference)expression).getClassReference();

          if (issetClassReference != null && PsiEquivalenceUtil.areElementsEquivalent(issetClassReference, myReference)) {
            String issetFieldName = expression.getName();

            if (myFieldNameProcessor != null) {
              myFieldNameProcessor.accept((FieldReference)expression);
            }

            if (myName != null && PhpLangUtil.equalsClassNames(myName, issetFieldName)) {
              dfaResult.setDefined(true);
              return false;
            }
          }
        }
      }
      return true;
    }

    /**
     * A member reference steps to its receiver and an array access to its base value; anything
     * else ends the chain.
     */
    private static @Nullable PhpExpression unwrapExpression(PhpExpression expression) {
      if (expression instanceof MemberReference) {
        return ((MemberReference)expression).getClassReference();
      }

      if (expression instanceof ArrayAccessExpression) {
        return ObjectUtils.tryCast(((ArrayAccessExpression)expression).getValue(), PhpExpression.class);
      }

      return null;
    }
  }

  /**
   * Treats a reached property_exists call on the receiver with this field name as a definition,
   * with the function name supplied by the override below.
   */
  public static class PhpFieldExistsReachingDFAnalyzer extends PhpUndefinedMethodInspection.PhpEntityDefinedViaFunctionCallDFAnalyzer {
    public PhpFieldExistsReachingDFAnalyzer(PhpExpression classReference, String name) {
      super(classReference, name);
    }

    @Override
    protected @NotNull String getDefiningFunctionName() {
      return "property_exists";
    }
  }

  private boolean isNotifyAccessViaMagicMethod()
  {
    return NOTIFY_ACCESS_VIA_MAGIC_METHOD;
  }

  private boolean isNotifyDynamicRead()
  {
    return NOTIFY_DYNAMIC_READ;
  }

  @Override
  public void resetOptions() {
    // After the base reset, magic-method access is switched off, unlike the field initialiser,
    // while dynamic reads stay reported and mixed-type warnings are turned off.
    super.resetOptions();
    NOTIFY_ACCESS_VIA_MAGIC_METHOD = false;
    NOTIFY_DYNAMIC_READ = true;
    WARN_ON_MIXED = false;
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    return pane(
                  checkbox("NOTIFY_ACCESS_VIA_MAGIC_METHOD", PhpBundle.message("inspection.undefined.field.notify.access.magic.method")),
                  checkbox("NOTIFY_DYNAMIC_READ", PhpBundle.message("inspection.undefined.field.notify.dynamic.read")),
                  checkbox("WARN_ON_MIXED", PhpBundle.message("inspection.undefined.member.warnOnMixed"))
    );
  }

  /**
   * Quick fixes need the enclosing member reference to resolve to a class whose file belongs to
   * the project content, since the fixes edit that class. Library classes get no fixes.
   */
  public static boolean isClassQuickFixApplicable(Project project, PsiElement element) {
    MemberReference reference = PhpPsiUtil.getParentOfClass(element, false, MemberReference.class);
    if (reference == null) return false;

    PhpClass klass = PhpQuickFixBase.resolveClass(reference, true);
    if (klass == null) return false;

    if (!ModuleUtilCore.projectContainsFile(project, klass.getContainingFile().getVirtualFile(), false)) {
      return false;
    }

    return true;
  }
}
