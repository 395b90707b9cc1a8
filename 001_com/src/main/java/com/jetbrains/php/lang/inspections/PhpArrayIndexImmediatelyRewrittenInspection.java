/*
 * Reports array elements that are written and then overwritten before anything reads them. Plain
 * index writes such as $a[...] = ... are handled by the base inspection's visitor, using the
 * element class, instruction class and value accessor supplied here. Assignments of an array
 * literal are handled in this class: each literal key becomes an array-state description tied to
 * the variable's write instruction. Both paths pass through the overridden
 * getImmediatelyRewrittenValue, which refuses to report unless every index in the access chain is
 * known.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpArrayAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.lang.inspections.controlFlow.constantCondition.PhpStateArgumentInfo;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpArrayIndexImmediatelyRewrittenInspection extends PhpElementImmediatelyRewrittenInspectionBase<ArrayAccessExpression, PhpArrayAccessInstruction> {

    /**
     * Shared instance of this stateless inspection.
     */
    public static final PhpArrayIndexImmediatelyRewrittenInspection INSTANCE = new PhpArrayIndexImmediatelyRewrittenInspection();

    @Override
    protected Class<ArrayAccessExpression> getElementClass() {
        return ArrayAccessExpression.class;
    }

    @Override
    protected Class<PhpArrayAccessInstruction> getInstructionClass() {
        return PhpArrayAccessInstruction.class;
    }

    @Override
    protected PsiElement getValue(ArrayAccessExpression element) {
        return element.getValue();
    }

    @Override
    protected @Nls @NotNull String getMessage() {
        return PhpBundle.message("inspection.message.array.index.immediately.rewritten.before.accessing");
    }

    @FunctionalInterface
    public interface PhpArrayKeyInfoConsumer {
        void accept(@NotNull PhpStateArgumentInfo.PhpArrayStateArgumentInfo info,
                    @NotNull PhpAccessInstruction instruction,
                    @NotNull PhpPsiElement key);
    }

    /**
     * Calls the consumer once for each keyed entry of an array literal assigned to a variable. For
     * $a = ['k' => 1, 'm' => 2], it is called twice, for 'k' and then 'm'. Both calls receive the
     * same instruction, the one that writes $a. The method returns without calling the consumer if
     * the left side is missing or has no state description, the right side is not an array
     * literal, or no access instruction exists for the variable.
     */
    public static void processAssignedArrayKeyInfos(AssignmentExpression assignmentExpression,
                                                    PhpArrayKeyInfoConsumer consumer) {
        PhpPsiElement variable = assignmentExpression.getVariable();
        if (variable == null) {
            return;
        }
        PhpStateArgumentInfo variableInfo = PhpStateArgumentInfo.tryCreateInfo(variable, true);
        ArrayCreationExpression value = ObjectUtils.tryCast(assignmentExpression.getValue(), ArrayCreationExpression.class);
        if (variableInfo == null || value == null) {
            return;
        }
        PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessInstruction.class);
        if (instruction == null) {
            return;
        }
        for (ArrayHashElement element : value.getHashElements()) {
            PhpPsiElement key = element.getKey();
            // Entries without a key, such as the values in [1, 2], have no index to track.
            if (key == null) {
                continue;
            }
            PhpStateArgumentInfo.PhpArrayStateArgumentInfo info = PhpStateArgumentInfo.PhpArrayStateArgumentInfo.create(variableInfo, key);
            // Skips keys for which no array-state description could be built.
            if (info == null) {
                continue;
            }
            consumer.accept(info, instruction, key);
        }
    }

    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        // The base visitor is kept so that elements not handled below still get the base
        // inspection's checks.
        PsiElementVisitor visitor = super.buildVisitor(holder, isOnTheFly);
        return new PhpElementVisitor() {

            @Override
            public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
                // The problem is registered on the literal key, so the highlight lands inside the
                // array literal and not on the assignment.
                processAssignedArrayKeyInfos(assignmentExpression, (info, instruction, key) -> {
                    PsiElement rewrittenValue = getImmediatelyRewrittenValue(instruction, info);
                    if (rewrittenValue != null) {
                        registerProblem(holder, isOnTheFly, key, rewrittenValue);
                    }
                });
            }

            @Override
            public void visitPhpElement(PhpPsiElement element) {
                // Sends every other PHP element through the base visitor. Assignments take the
                // override above instead.
                element.accept(visitor);
            }
        };
    }

    @Override
    protected @Nullable PsiElement getImmediatelyRewrittenValue(PhpInstruction instruction, PhpStateArgumentInfo info) {
        // Every index along the access chain must be known, otherwise nothing is reported
        PhpStateArgumentInfo currentInfo = info;
        // The chain is walked through getBaseInfo from the innermost index outward. For
        // $a['x'][$k], a null index for $k stops the walk and nothing is reported.
        while (currentInfo instanceof PhpStateArgumentInfo.PhpArrayStateArgumentInfo) {
            if (((PhpStateArgumentInfo.PhpArrayStateArgumentInfo)currentInfo).getIndex() == null) {
                return null;
            }
            currentInfo = currentInfo.getBaseInfo();
        }
        return super.getImmediatelyRewrittenValue(instruction, info);
    }
}
