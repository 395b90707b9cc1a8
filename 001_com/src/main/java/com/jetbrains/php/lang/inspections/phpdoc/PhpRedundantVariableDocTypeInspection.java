/*
 * Reports a `@var` doc tag as redundant when its single documented type is already covered by the
 * type inferred for the variable without the tag, and offers a fix that removes the tag. The
 * visitor applies cheap filters first: no tag, a tag shared by several variables, special types,
 * and object shapes. Only then does it run the costlier inference and the class-hierarchy
 * comparison. Both types are globalized against the project so they are compared in fully
 * qualified form.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeAnalyzerProcessor;
import com.jetbrains.php.completion.PhpObjectShapeCompletionProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeAnalyserVisitor;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class PhpRedundantVariableDocTypeInspection extends PhpInspection {
    @Override
    public @NotNull PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpVariable(Variable variable) {
                // Tags shared by several variables and specially extended tags are skipped,
                // because removing them could affect more than this variable's type.
                PhpDocParamTag varTag = VariableImpl.getDocTag(variable);
                if (varTag == null || ambiguityDocTag(variable, varTag)
                        || PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(null, varTag)) {
                    return;
                }

                // The check is limited to exactly one documented type, so a union such as
                // `Foo|null` is never reported.
                PhpType docType = varTag.getDocType().global(holder.getProject());
                if (docType.size() != 1) {
                    return;
                }

                // Object shapes found for the variable are another reason to keep the tag, so any
                // shape ends the check.
                if (!PhpObjectShapeCompletionProvider.getObjectShapes(variable).isEmpty()) {
                    return;
                }

                // The inferred type must also be a single type; an empty or union result would
                // make the coverage test unreliable.
                PhpType inferredType = inferTypeWithoutDocs(variable);
                if (inferredType.size() != 1) {
                    return;
                }

                if (docTypeIsCoveredByInferred(variable.getProject(), docType, inferredType)) {
                    holder.problem(varTag, PhpBundle.message("inspection.php.redundant.variable.doc.type.description"))
                            .fix(new PhpRemoveDocTagQuickFix(varTag, PhpBundle.message("php.remove.doc.tag.quick.fix.family.name", varTag.getName())))
                            .register();
                }
            }
        };
    }

    /**
     * The overridden visitPhpVariable sends variables through a fresh PhpTypeAnalyzerProcessor
     * instead of the visitor's default handling. The AST result is then globalized so it matches
     * the form of the doc type.
     */
    private static PhpType inferTypeWithoutDocs(Variable variable) {
        return PhpTypeInfo.getTypeFromAST(variable, new PhpTypeAnalyserVisitor() {
            @Override
            public void visitPhpVariable(Variable node) {
                addInferredType(node, new PhpTypeAnalyzerProcessor());
            }
        }).global(variable.getProject());
    }

    /**
     * Returns true (ambiguous) both when the tag sits outside a doc comment and when another
     * variable under the comment's owner resolves to the same tag. Since strict is false, the
     * owner itself is searched as well.
     */
    private static boolean ambiguityDocTag(Variable variable, PhpDocParamTag varTag) {
        PhpDocComment docComment = PhpPsiUtil.getParentOfClass(varTag, PhpDocComment.class);
        if (docComment == null) {
            return true;
        }
        return PsiTreeUtil.findChildrenOfAnyType(docComment.getOwner(), false, Variable.class)
                .stream()
                .filter(v -> v != variable)
                .map(VariableImpl::getDocTag)
                .anyMatch(varTag::equals);
    }

    /**
     * Coverage holds when the two types intersect directly. Failing that, it holds when the
     * hierarchy check succeeds for some pair of resolved classes. For example, doc `\Base` with
     * inferred `\Child` is covered when isSuperClass(Base, Child) is true.
     */
    private static boolean docTypeIsCoveredByInferred(Project project, PhpType docType, PhpType inferredType) {
        if (PhpType.intersects(docType, inferredType)) {
            return true;
        }
        // Every FQN in each type is resolved through the index. A type member that resolves to no
        // class adds nothing, so a pure scalar mismatch falls through to false.
        List<PhpClass> docClasses = getClasses(project, docType);
        List<PhpClass> inferredClasses = getClasses(project, inferredType);

        for (PhpClass docClass : docClasses) {
            for (PhpClass inferredClass : inferredClasses) {
                if (PhpClassHierarchyUtils.isSuperClass(docClass, inferredClass, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used for both the doc type and the inferred type despite the parameter name. It collects
     * every class the index returns for each FQN, duplicates included.
     */
    private static @NotNull List<PhpClass> getClasses(Project project, PhpType inferredType) {
        PhpIndex index = PhpIndex.getInstance(project);
        List<PhpClass> classes = inferredType.getTypes()
                .stream()
                .flatMap(t -> index.getAnyByFQN(t).stream())
                .collect(Collectors.toList());

        return classes;
    }
}
