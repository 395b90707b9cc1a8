/*
 * Compares each function's or method's `@return` type with the type inferred from its body and
 * reports the doc tag when parts of it are incompatible. The check skips functions with no doc
 * comment, no return tag, an empty doc type, or a declared return type. It first checks against
 * the function's own inferred type. Only on a mismatch does it widen the inferred type with the
 * types gathered through the class hierarchy and check again. Quick fixes propose replacing the
 * doc type with the inferred type or with its compatible subset.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.InspectionManager;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpStrictTypeCheckingInspection;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Checks if return type specified in `@return` PHPDoc tag is not compatible with the inferred type.
 * If the `@return` tag is `mixed` and a suggested type would list `5` or more types,
 * that quick fix option is not suggested.
 */
public final class PhpReturnDocTypeMismatchInspection extends PhpInspection {
    /**
     * Compared with `<`, so a suggestion of 5 or more types is dropped when the doc type is
     * exactly `mixed`.
     */
    public static final int UNION_TYPE_SIZE_LIMIT = 5;

    public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpFunction(Function function) {
                super.visitPhpFunction(function);
                // method is also function
                checkPhpFunction(function, holder);
            }

            @Override
            public void visitPhpMethod(Method method) {
                // Method visits also run the check, passing the Method as a Function.
                super.visitPhpMethod(method);
                checkPhpFunction(method, holder);
            }
        };
    }

    private static void checkPhpFunction(Function function, @NotNull ProblemsHolder holder) {
        PhpDocComment docComment = function.getDocComment();
        if (docComment == null) {
            return;
        }

        PhpDocReturnTag docReturnTag = docComment.getReturnTag();
        if (docReturnTag == null) {
            return;
        }

        Project project = function.getProject();
        PhpType docType = docReturnTag.getDocType().global(project);
        if (docType.isEmpty()) {
            return;
        }

        // A declared return type takes precedence, so the doc tag is only checked when the
        // signature has none.
        if (function.getTypeDeclaration() != null) {
            return;
        }

        PhpType functionInferredType = function.getInferredType().global(project);

        // The first pass uses only the function's own inferred type. If every doc member survives,
        // nothing is reported and the hierarchy walk is skipped.
        PhpType compatibleWithInferredType = getCompatibleType(project, docType, functionInferredType);
        if (docType.equals(compatibleWithInferredType)) {
            return;
        }

        /*
        In most cases, inferred return type of the overriding method should
        be a subtype of overridden method's return type (or void).
         */
        PhpType inferredType = PhpType.or(functionInferredType, getInferredTypeOfOverriddenMethods(function));
        // The second pass repeats the filtering against the union of the own and hierarchy
        // inferred types. A report needs both passes to drop some doc member.
        PhpType compatibleType = getCompatibleType(project, docType, inferredType);

        if (!docType.equals(compatibleType)) {
            List<LocalQuickFix> quickFixes = new ArrayList<>();
            // An inferred type of exactly `null` means only null is returned. A doc type that is
            // already nullable or includes `mixed` is accepted, and otherwise the fix appends
            // null. For example, doc `string` becomes `string|null`.
            if (PhpType.NULL.equals(inferredType)) {
                if (docType.isNullable() || PhpType.intersects(docType, PhpType.MIXED)) {
                    return;
                }

                quickFixes.add(new UpdatePhpDocTypeQuickFix(PhpType.or(docType, PhpType.NULL), project, function));
            }
            else if (!PhpType.MIXED.equals(docType) || inferredType.getTypes().size() < UNION_TYPE_SIZE_LIMIT) {
                quickFixes.add(new UpdatePhpDocTypeQuickFix(inferredType, project, function));
            }

            // The compatible subset is offered only if it holds something besides null, under the
            // same size limit for `mixed`. For example, doc `int|string` with inferred `int`,
            // where `string` fails the filters, also yields `int`.
            if (!compatibleType.filterNull().isEmpty() &&
                (!PhpType.MIXED.equals(docType) || compatibleType.getTypes().size() < UNION_TYPE_SIZE_LIMIT)) {
                quickFixes.add(new UpdatePhpDocTypeQuickFix(compatibleType, project, function));
            }

            // When no fix was collected, registerProblem returns without reporting anything.
            registerProblem(docReturnTag, holder, quickFixes.toArray(LocalQuickFix.EMPTY_ARRAY));
        }
    }

    /**
     * @return the union of inferred types of the methods, overridden by the given {@code function}
     */
    private static PhpType getInferredTypeOfOverriddenMethods(@NotNull Function function) {
        // Plain functions have no hierarchy, so they contribute an empty type to the union.
        MethodImpl method = ObjectUtils.tryCast(function, MethodImpl.class);
        if (method == null) {
            return PhpType.EMPTY;
        }

        // A Ref is used because the lambda cannot reassign a local variable. Each member the
        // callback receives adds its own globalized inferred type.
        Ref<PhpType> result = new Ref<>(new PhpType());
        PhpClassHierarchyUtils.processOverridingMethods(method, (member, subClass, baseClass) -> {
            result.set(PhpType.or(result.get(), ((Method)member).getInferredType().global(((Method)member).getProject())));
            return true; // continue processing
        });

        return result.get().global(function.getProject());
    }

    /**
     * Returns parts of {@code type} compatible with {@code inferredType} excluding the ones
     * that are considered to be subclasses of {@code inferredType} without being such.
     */
    private static @NotNull PhpType getCompatibleType(@NotNull Project project, @NotNull PhpType type, @NotNull PhpType inferredType) {
        // An ambiguous inferred type returns the doc type unchanged. The caller's equality test
        // then passes and nothing is reported.
        if (inferredType.isAmbiguous()) {
            return type;
        }

        // An empty inferred type is treated as compatible unless the doc type mentions `void`. In
        // that case it goes through the filters below.
        if (inferredType.isEmpty() && !PhpType.intersects(type, PhpType.VOID)) {
            return type;
        }

        // Each doc member is tested on its own as a single-member type. Null skips the strict
        // compatibility test but must still pass the convertibility test. The survivors are
        // unioned back into one type, which stays empty if none survive.
        return type.getTypes().stream()
            .map(t -> PhpType.builder().add(t).build())
            .filter(t -> PhpType.NULL.equals(t) || PhpStrictTypeCheckingInspection.isTypeCompatible(t, inferredType))
            .filter(t -> t.isConvertibleFrom(inferredType, PhpIndex.getInstance(project)))
            .filter(t -> !PhpType.MIXED.equals(t)) // `@return mixed|inferredType` is meaningless
            .reduce(new PhpType(), (acc, t) -> acc.add(t));
    }

    private static void registerProblem(@NotNull PhpDocReturnTag docReturnTag, @NotNull ProblemsHolder holder, @NotNull LocalQuickFix @NotNull ... fixes) {
        // A mismatch with no applicable fix is deliberately not reported.
        if (fixes.length == 0) {
            return;
        }

        // The highlight spans from the first to the last PhpDocType child, so a whole union such
        // as `int|string` is marked as one range.
        List<PhpDocType> docTypeElements = Arrays.asList(PsiTreeUtil.getChildrenOfType(docReturnTag, PhpDocType.class));

        PsiElement firstDocTypeElement = ContainerUtil.getFirstItem(docTypeElements);
        PsiElement lastDocTypeElement = ContainerUtil.getLastItem(docTypeElements);

        // A return tag without any type element has nothing to anchor the range, so no problem is
        // registered.
        if (firstDocTypeElement == null || lastDocTypeElement == null) {
            return;
        }

        ProblemDescriptor problemDescriptor = InspectionManager.getInstance(holder.getProject()).createProblemDescriptor(firstDocTypeElement,
                                                                                                                         lastDocTypeElement,
                                                                                                                         PhpBundle.message(
                                                                                                                                "inspection.php.return.doc.type.mismatch"),
                                                                                                                         ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                                                                                                         holder.isOnTheFly(),
                                                                                                                         fixes);

        holder.registerProblem(problemDescriptor);
    }
}
