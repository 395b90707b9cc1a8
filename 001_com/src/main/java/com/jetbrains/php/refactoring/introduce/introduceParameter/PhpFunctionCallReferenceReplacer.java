/*
 * Rewrites a copied expression for one call site by replacing each use of a function parameter
 * with the argument that call passes for it. The copy and the original body expression are walked
 * together breadth-first, node paired with node. Where an original node is a variable resolving to
 * a non-variadic parameter of the stored function, the paired copy node is replaced by the call's
 * argument.
 */
package com.jetbrains.php.refactoring.introduce.introduceParameter;

import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayDeque;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionCallReferenceReplacer {

    /**
     * Pairs a node of the copy being edited with the node at the same position in the original
     * expression.
     */
    private static class ExpressionMapping {
        final @NotNull PsiElement myNewExpression, myOldExpression;

        ExpressionMapping(@NotNull PsiElement newExpression, @NotNull PsiElement oldExpression) {
            myNewExpression = newExpression;
            myOldExpression = oldExpression;
        }
    }

    private final @NotNull Function myFunction;
    private final @NotNull FunctionReference myFunctionReference;

    public PhpFunctionCallReferenceReplacer(@NotNull Function function, @NotNull FunctionReference reference) {
        myFunction = function;
        myFunctionReference = reference;
    }

    /**
     * The copy must start out with the same tree shape as the source expression, because nodes are
     * matched purely by child position.
     */
    public void replaceReferences(@NotNull PsiElement newParameter, @NotNull PsiElement sourceExpression) {
        // A FIFO queue makes the walk breadth-first and avoids recursion on deep expressions.
        final ArrayDeque<ExpressionMapping> toProcess = new ArrayDeque<>();
        toProcess.addLast(new ExpressionMapping(newParameter, sourceExpression));

        while (!toProcess.isEmpty()) {
            final ExpressionMapping mapping = toProcess.removeFirst();
            final PsiElement oldExpression = mapping.myOldExpression;
            final PsiElement newExpression = mapping.myNewExpression;

            if (oldExpression instanceof Variable) {
                final PsiElement resolvedValue = ((Variable) oldExpression).resolve();
                // Variadic parameters are skipped because one such parameter can take several
                // arguments at the call.
                if (resolvedValue instanceof Parameter && !((Parameter) resolvedValue).isVariadic()) {
                    final PsiElement argumentForParameter = getArgumentByParameter(myFunction, myFunctionReference,
                            resolvedValue);
                    // When nothing is found, the parameter use is left unchanged in the copy.
                    if (argumentForParameter != null) {
                        newExpression.replace(argumentForParameter);
                    }
                }
            }

            // Walk both trees in parallel only while their shapes match
            PsiElement[] newChildren = newExpression.getChildren();
            final PsiElement[] oldChildren = oldExpression.getChildren();

            // If one node has two children and its pair has three, the whole subtree is left
            // unmatched.
            if (oldChildren.length != newChildren.length) {
                continue;
            }

            for (int i = 0; i < oldChildren.length; i++) {
                toProcess.addLast(new ExpressionMapping(newChildren[i], oldChildren[i]));
            }
        }
    }

    private static @Nullable PsiElement getArgumentByParameter(@NotNull Function function,
                                                               @NotNull FunctionReference functionReference,
                                                               @NotNull PsiElement parameter) {
        final Parameter[] parameters = function.getParameters();
        // Gives -1 when the variable resolves to a parameter that is not this function's own.
        final int index = ArrayUtil.find(parameters, parameter);
        if (index == -1) {
            return null;
        }
        return PhpIntroduceParameterHandler.getArgumentByParameterIndex(parameters,
                functionReference.getParameters(), index);
    }
}
