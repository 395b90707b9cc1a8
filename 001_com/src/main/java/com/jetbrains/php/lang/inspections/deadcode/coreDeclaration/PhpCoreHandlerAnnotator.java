/*
 * Helpers here write core usage hashes into the inspection reference graph. markMagicDeclarations
 * resolves an expression's global type to indexed PHP classes and records the hash on their
 * reference nodes. markMagicFunctions reads a string-literal first argument of a call, resolves it
 * to functions and marks them implicitly used with the hash. getMagicMethodContext finds an
 * expression's surrounding context through the shared static token set.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.google.common.base.Predicates;
import com.intellij.codeInspection.reference.RefManager;
import com.intellij.codeInspection.reference.RefManagerImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.deadcode.magicDeclaration.PhpMagicContext;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClass;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefFunctionImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collection;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

public final class PhpCoreHandlerAnnotator {

  public static final TokenSet classExpressionContextToken;

  static {
    // Built once in the static initializer: unary expressions plus the listed statement and
    // expression kinds, passed to PhpMagicContext as the element types that end the search for a
    // context.
    classExpressionContextToken = TokenSet.orSet(
      PhpElementTypes.UNARY_EXPRESSIONS,
      TokenSet.create(
        PhpElementTypes.NEW_EXPRESSION,
        PhpElementTypes.FUNCTION_CALL,
        PhpElementTypes.ASSIGNMENT_EXPRESSION,
        PhpElementTypes.SELF_ASSIGNMENT_EXPRESSION,
        PhpElementTypes.PRINT_EXPRESSION,
        PhpElementTypes.ECHO,
        PhpElementTypes.CAST_EXPRESSION,
        PhpStubElementTypes.USE_LIST,
        PhpElementTypes.UNSET,
        PhpElementTypes.ISSET_EXPRESSION,
        PhpElementTypes.IF,
        PhpElementTypes.ELSE_IF,
        PhpElementTypes.FOREACH,
        PhpElementTypes.FOR,
        PhpElementTypes.SWITCH,
        PhpElementTypes.WHILE,
        PhpElementTypes.TRY,
        PhpElementTypes.CATCH,
        PhpElementTypes.RETURN,
        PhpElementTypes.YIELD,
        PhpElementTypes.ARRAY_ACCESS_EXPRESSION,
        PhpElementTypes.EMPTY_EXPRESSION
      )
    );
  }

  /**
   * refManager must be a RefManagerImpl, since the cast otherwise throws a ClassCastException.
   */
  public static void markMagicDeclarations(int coreHash , @NotNull PhpExpression phpExpression, @NotNull RefManager refManager) {
    Project project = phpExpression.getProject();
    PhpIndex phpIndex = PhpIndex.getInstance(project);
    // Drops primitive and plural types and keeps only fully qualified names. It looks each name up
    // in the index, keeps PhpClass results, maps them to reference nodes and keeps PhpRefClass
    // nodes. A type resolving to several classes marks each one.
    StreamEx.of(phpExpression.getGlobalType().getTypes())
      .filter(Predicates.not(PhpType::isPrimitiveType))
      .filter(Predicates.not(PhpType::isPluralType))
      .filter(PhpLangUtil::isFqn)
      .flatMap(fqn -> StreamEx.of(phpIndex.getAnyByFQN(fqn)))
      .select(PhpClass.class)
      .map(phpClass -> PhpRefUtil.getReferenceEx(phpClass, (RefManagerImpl) refManager))
      .select(PhpRefClass.class)
      .forEach(refClass -> refClass.setCoreMethodReferenced(coreHash));
  }

  public static void markMagicFunctions(int coreHash, @NotNull FunctionReference functionReference, @NotNull RefManager refManager) {
    // Only the first argument is examined. If it is not a string literal, including when it is
    // absent, nothing is marked.
    PsiElement parameter = functionReference.getParameter(0);
    if (parameter instanceof StringLiteralExpression) {
      String functionName = ((StringLiteralExpression)parameter).getContents();
      // A fully qualified name is resolved by FQN, a bare name by short name. Either lookup can
      // return several functions, and each one whose reference node is a PhpRefFunctionImpl gets
      // the hash.
      Collection<Function> phpFunctions = PhpLangUtil.isFqn(functionName)
                                          ? PhpIndex.getInstance(functionReference.getProject()).getFunctionsByFQN(functionName)
                                          : PhpIndex.getInstance(functionReference.getProject()).getFunctionsByName(functionName);
      StreamEx.of(phpFunctions)
        .map(function -> PhpRefUtil.getReferenceEx(function, (RefManagerImpl)refManager))
        .select(PhpRefFunctionImpl.class)
        .forEach(function -> function.setImplicitlyUsed(coreHash));
    }
  }

  /**
   * The result comes straight from PhpMagicContext, with classExpressionContextToken as the set of
   * element types.
   */
  public static PhpPsiElement getMagicMethodContext(@NotNull PhpPsiElement classExpression) {
    return PhpMagicContext.getMagicMethodContext(classExpression, classExpressionContextToken);
  }

}
