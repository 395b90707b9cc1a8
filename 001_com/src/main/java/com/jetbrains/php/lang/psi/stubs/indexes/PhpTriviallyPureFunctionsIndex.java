/*
 * Computes for each PHP function whether it is trivially pure and stores the answer as a
 * PurityType in a custom function index. getDataFromAST returns NOT_PURE right away for functions
 * matched by cannotBeTriviallyPure, and otherwise runs getPurityType with global set to false.
 * getPurityType walks the function's control flow from its entry point, and its callbacks write to
 * shared Ref flags. One flag marks calls or constructors that are not standard pure, one marks
 * static field access or calls that pass only the looser check, one marks side effects and one
 * marks a body with no real instructions. getPurity reads the stored values back; for a doc method
 * it combines the class's __call and __callStatic entries, keeping the worst one.
 */
package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.PhpScopeHolder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlow;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldByVariableInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessFieldInObjectContextInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpConstructorCallInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpExitPointInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.codeSmell.PhpParameterByRefIsNotUsedAsReferenceInspection;
import com.jetbrains.php.lang.inspections.controlFlow.PhpSideEffectDetector;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpTriviallyPureFunctionsIndex extends PhpCustomFunctionIndex<PhpTriviallyPureFunctionsIndex.PurityType> {
    /**
     * A single empty array is shared as the second argument of getParametersByRefNames, so no new
     * array is allocated on each call.
     */
    private static final int[] EMPTY = new int[0];

    @Override
    protected DataExternalizer<PurityType> getExternalizer() {
        return PurityTypeDataExternalizer.INSTANCE;
    }

    @Override
    protected @Nullable PurityType getDataFromAST(@NotNull Function function) {
        // Functions that match cannotBeTriviallyPure are stored as NOT_PURE without any
        // control-flow analysis.
        if (cannotBeTriviallyPure(function)) {
            return PurityType.NOT_PURE;
        }
        @SuppressWarnings("unchecked")
        Ref<@NotNull Boolean> nonTrivial = new Ref<>(false);
        PurityType type = getPurityType(function, nonTrivial, false);
        if (nonTrivial.get()) {
            return PurityType.NOT_PURE;
        }
        return type;
    }

    public static boolean cannotBeTriviallyPure(Function function) {
        return PhpSideEffectDetector.hasPureAttribute(function) || function instanceof PhpDocMethod ||
               (function instanceof Method && ((Method)function).isAbstract());
    }

    /**
     * A parameter whose declared or doc type intersects callable makes the function NOT_PURE
     * before the walk starts. Otherwise the walk begins with empty set to true.
     */
    public static PurityType getPurityType(Function function, Ref<@NotNull Boolean> nonTrivial, boolean global) {
        if (ContainerUtil.exists(function.getParameters(),
                                 p -> PhpType.intersects(getTypeFromDeclaration(p), PhpType.CALLABLE))) {
            return PurityType.NOT_PURE;
        }

        return getPurityType(function, nonTrivial, new Ref<>(true), global);
    }

    private static @NotNull PhpType getTypeFromDeclaration(Parameter p) {
        // The declared type and the doc type are combined, so callable in either one counts.
        return PhpType.or(p.getDeclaredType(), p.getDocType());
    }

    public static PurityType getPurityType(Function function, Ref<Boolean> nonTrivial, Ref<@NotNull Boolean> empty, boolean global) {
        // A closure that reads any variable from its enclosing scope holder is treated as
        // NOT_PURE.
        if (function.isClosure()) {
            Collection<Variable> usedVariables =
                PhpControlFlowBuilder.getUsedVariables(function, PhpPsiUtil.getParentByCondition(function, PhpScopeHolder.INSTANCE_OF));
            boolean thereAreReadVariables = ContainerUtil.exists(usedVariables, PhpWorkaroundUtil::isReadReference);
            if (thereAreReadVariables) {
                return PurityType.NOT_PURE;
            }
        }

        Parameter[] parameters = function.getParameters();

        Collection<Parameter> parameterRefsByName =
            PhpParameterByRefIsNotUsedAsReferenceInspection.getParametersByRefNames(parameters, EMPTY);
        // When global is false, any by-reference parameter gives NOT_PURE. When global is true, it
        // does so only if some by-reference parameter fails isUnusedAsRefParameter.
        if (!parameterRefsByName.isEmpty() && (!global || ContainerUtil
            .exists(parameterRefsByName, p -> !PhpParameterByRefIsNotUsedAsReferenceInspection.isUnusedAsRefParameter(function, p)))) {
            return PurityType.NOT_PURE;
        }

        @SuppressWarnings("unchecked")
        Ref<Boolean> canContainSideEffect = new Ref<>(false);
        PhpControlFlow flow = function.getControlFlow();
        // A function with no control-flow instructions is reported as NOT_PURE.
        if(flow.getInstructions().length == 0) return PurityType.NOT_PURE;
        @SuppressWarnings("unchecked")
        Ref<@NotNull Boolean> globalPure = new Ref<>(false);
        // The walk goes through successors starting at the entry point. A callback that returns
        // false ends the processing, as processInstruction does once it finds a side effect.
        PhpControlFlowUtil.processSuccessors(flow.getEntryPoint(), false, new PhpInstructionProcessor() {
            @Override
            public boolean processPhpCallInstruction(PhpCallInstruction instruction) {
                FunctionReference reference = instruction.getFunctionReference();
                // A call that fails the check with true sets nonTrivial. A call that passes with
                // true but fails with false is still accepted, but it downgrades the result to
                // PURE_GLOBAL.
                if (!PhpCodeInsightUtil.isStdPureFunction(reference, true)) {
                    nonTrivial.set(true);
                }
                else if (!PhpCodeInsightUtil.isStdPureFunction(reference, false)) {
                    globalPure.set(true);
                }
                return super.processPhpCallInstruction(instruction);
            }

            @Override
            public boolean processAccessFieldInObjectContextInstruction(PhpAccessFieldInObjectContextInstruction instruction) {
                FieldReference fieldReference = instruction.getFieldReference();
                // Reading a static field ties the result to global state, so the function can be
                // at best PURE_GLOBAL. A null field reference is skipped.
                if (fieldReference != null && fieldReference.isStatic()) {
                    globalPure.set(true);
                }
                return super.processAccessFieldInObjectContextInstruction(instruction);
            }

            @Override
            public boolean processAccessFieldByVariableInstruction(PhpAccessFieldByVariableInstruction instruction) {
                FieldReference fieldReference = instruction.getFieldReference();
                if (fieldReference != null && fieldReference.isStatic()) {
                    globalPure.set(true);
                }
                return super.processAccessFieldByVariableInstruction(instruction);
            }

            @Override
            public boolean processConstructorCallInstruction(PhpConstructorCallInstruction instruction) {
                NewExpression newExpression = instruction.getNewExpression();
                if (!PhpCodeInsightUtil.isStdPureConstructor(newExpression)) {
                    nonTrivial.set(true);
                }
                return super.processConstructorCallInstruction(instruction);
            }

            @Override
            public boolean processInstruction(PhpInstruction instruction) {
                PsiElement anchor = instruction.getAnchor();
                // Instructions without an anchor are skipped and the walk continues.
                if (anchor == null) return true;
                // The flag empty is cleared by the first anchor that is neither inside a parameter
                // default value nor under an attribute within its statement. A function whose only
                // instructions come from defaults or attributes stays empty and ends up NOT_PURE.
                if (empty.get() &&
                        !PhpPsiUtil.isOfType(anchor.getParent(), PhpElementTypes.PARAMETER_DEFAULT_VALUE) &&
                        PhpPsiUtil.getParentByCondition(anchor, false, PhpAttribute.class::isInstance, Statement.INSTANCEOF) == null) {
                    empty.set(false);
                }
                // The global flag is passed to the detector, so its notion of a side effect
                // changes with the global setting.
                if (PhpSideEffectDetector.canContainSideEffect(anchor, global, false, true)) {
                    canContainSideEffect.set(true);
                    return false;
                }
                return true;
            }

            @Override
            public boolean processExitPointInstruction(PhpExitPointInstruction instruction) {
                // This override does not call processInstruction, so exit points neither clear
                // empty nor go through the side-effect check.
                return true;
            }
        });

        // For arrow functions, also check the returned expression for side effects
        if(!canContainSideEffect.get() &&
           function.isClosure() &&
           FunctionImpl.isShortArrowFunction(function) &&
           PhpSideEffectDetector.canContainSideEffect(FunctionImpl.getShortArrowFunctionArgument(function), global, false, true)) {
            canContainSideEffect.set(true);
        }

        // For example, a body that only calls functions passing both checks yields PURE_LOCAL, and
        // adding one static field read yields PURE_GLOBAL. An empty body or any side effect yields
        // NOT_PURE.
        if (empty.get() || canContainSideEffect.get()) {
            return PurityType.NOT_PURE;
        }
        else {
            return globalPure.get() ? PurityType.PURE_GLOBAL : PurityType.PURE_LOCAL;
        }
    }

    /**
     * A doc method has no body of its own, so its purity is taken from the magic call methods of
     * its containing class.
     */
    public static @NotNull PurityType getPurity(@NotNull Function function) {
        Collection<Function> functions =
            function instanceof PhpDocMethod ? getMagicCallMethods(((PhpDocMethod)function).getContainingClass())
                                             : Collections.singleton(function);
        // A missing index entry counts as NOT_PURE. The highest ordinal wins, so a single NOT_PURE
        // outweighs PURE_GLOBAL, which outweighs PURE_LOCAL. An empty collection, such as a doc
        // method with no class or no magic methods, gives NOT_PURE.
        return functions.stream()
            .map(f -> ObjectUtils.notNull(getData(f, PhpTriviallyPureFunctionsIndex.class), PurityType.NOT_PURE))
            .max(Comparator.comparingInt(Enum::ordinal))
            .orElse(PurityType.NOT_PURE);
    }

    private static Collection<Function> getMagicCallMethods(@Nullable PhpClass aClass) {
        if (aClass == null) {
            return Collections.emptyList();
        }
        Collection<Function> list = new ArrayList<>();
        // Either method may be absent, so the list holds zero, one or two entries.
        ContainerUtil.addIfNotNull(list, aClass.findMethodByName("__call"));
        ContainerUtil.addIfNotNull(list, aClass.findMethodByName("__callStatic"));
        return list;
    }

    /**
     * The constant order matters: ordinals are what the index stores, and getPurity compares them
     * from least to most restrictive.
     */
    public enum PurityType {
        PURE_LOCAL, PURE_GLOBAL, NOT_PURE
    }

    private static class PurityTypeDataExternalizer implements DataExternalizer<PurityType> {
        private static final PurityTypeDataExternalizer INSTANCE = new PurityTypeDataExternalizer();

        @Override
        public void save(@NotNull final DataOutput out, final PurityType value) throws IOException {
            // Only the ordinal is written, so reordering or inserting constants changes the
            // meaning of stored data unless the index is rebuilt.
            out.writeInt(value.ordinal());
        }

        @Override
        public PurityType read(@NotNull final DataInput in) throws IOException {
            // The stored int is used directly as an index into values(), so it must be an ordinal
            // written by save.
            return PurityType.values()[in.readInt()];
        }
    }
}
