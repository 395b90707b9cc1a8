/*
 * Turns a parsed PHP syntax-tree node into its PSI element by choosing an implementation class
 * from the node's element type. The single static method walks one if/else-if chain. PhpDoc types
 * go first to PhpDocPsiCreator, then types are tested one at a time by identity and a few by
 * membership in the BINARY_EXPRESSIONS and UNARY_EXPRESSIONS sets. Some branches share a class,
 * for example STATEMENT and CONSTANTS, or STRING and HEREDOC. A type that matches no branch falls
 * through to the generic PhpPsiElementImpl, so the method has no failure path for unknown types.
 * The class keeps no state, and each call builds a fresh element around the given node.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocPsiCreator;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayAccessExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayHashElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.ArrayIndexImpl;
import com.jetbrains.php.lang.psi.elements.impl.AssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.BinaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.CatchImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassConstantReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ClassReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConcatenationExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.lang.psi.elements.impl.ConstantReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.DeclareImpl;
import com.jetbrains.php.lang.psi.elements.impl.DoWhileImpl;
import com.jetbrains.php.lang.psi.elements.impl.ElseIfImpl;
import com.jetbrains.php.lang.psi.elements.impl.ElseImpl;
import com.jetbrains.php.lang.psi.elements.impl.ExtendsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.FieldReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.FinallyImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForImpl;
import com.jetbrains.php.lang.psi.elements.impl.ForeachImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.FunctionReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.GlobalImpl;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.GroupStatementSimpleImpl;
import com.jetbrains.php.lang.psi.elements.impl.IfImpl;
import com.jetbrains.php.lang.psi.elements.impl.ImplementsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.IncludeImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.MethodReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.MultiassignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.NewExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.ParenthesizedExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpAttributesListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBackedEnumTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpBreakImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCallableFunctionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCallableMethodImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpCaseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassConstantsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassFieldsListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpClassImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpContinueImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefaultMatchArmImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEchoStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEmptyImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEnumCaseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpEvalImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExitImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpFieldTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpGotoLabelImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpIssetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchArmImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpMatchExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpModifierListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpNamespaceReferenceImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpParameterTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPrintExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPromotedFieldParameterImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPropertyHookImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpPsiElementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReturnImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpReturnTypeImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpShellCommandExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpStaticStatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpSwitchImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpThrowExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpThrowImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpTraitUseRuleImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUnsetImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpYieldImpl;
import com.jetbrains.php.lang.psi.elements.impl.SelfAssignmentExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.StatementImpl;
import com.jetbrains.php.lang.psi.elements.impl.StringLiteralExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TernaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.TryImpl;
import com.jetbrains.php.lang.psi.elements.impl.UnaryExpressionImpl;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.elements.impl.WhileImpl;

/**
 * Implementing PhpElementTypes brings that interface's constants into scope, which is how bare
 * names such as VARIABLE, CLASS and BINARY_EXPRESSIONS resolve in the method below; the class
 * declares no fields and no other members.
 */
public class PhpPsiElementCreator implements PhpElementTypes {
  /**
   * Always returns a new, non-null element wrapping the given node, since every branch ends in a
   * constructor or in the PhpDoc delegate; a null node fails at once with a NullPointerException
   * on getElementType, and apart from the PhpDoc delegate each branch is picked by reference
   * identity or set membership, never by name or text.
   */
  public static PsiElement create(ASTNode node) {
    IElementType type = node.getElementType();

    // This test comes before every other branch, so any PhpDocElementType instance is delegated
    // even if some later constant were the same object; phpDocTemplate is checked by identity
    // alongside the instanceof test, so it goes to PhpDocPsiCreator whatever its class.
    if (type instanceof PhpDocElementType || type == PhpDocElementTypes.phpDocTemplate) {
      return PhpDocPsiCreator.createElement(node);
    }
    else if (type == PhpDocStubElementTypes.DOC_COMMENT) {
      return new PhpDocCommentImpl(node);
    }
    else if (type == VARIABLE) {
      return new VariableImpl(node);
    }
    else if (type == STATEMENT) {
      return new StatementImpl(node);
    }
    else if (type == CONSTANTS) {
      return new StatementImpl(node);
    }
    else if (type == ECHO) {
      return new PhpEchoStatementImpl(node);
    }
    else if (type == THROW) {
      return new PhpThrowImpl(node);
    }
    else if (type == NON_LAZY_GROUP_STATEMENT) {
      return new GroupStatementSimpleImpl(node);
    }
    else if (type == GROUP_STATEMENT) {
      return new GroupStatementImpl(node);
    }
    else if (type == SWITCH) {
      return new PhpSwitchImpl(node);
    }
    else if (type == CASE) {
      return new PhpCaseImpl(node);
    }
    else if (type == CASE_DEFAULT) {
      return new PhpCaseImpl(node);
    }
    else if (type == ARRAY_CREATION_EXPRESSION) {
      return new ArrayCreationExpressionImpl(node);
    }
    else if (type == HASH_ARRAY_ELEMENT) {
      return new ArrayHashElementImpl(node);
    }
    else if (type == ARRAY_ACCESS_EXPRESSION) {
      return new ArrayAccessExpressionImpl(node);
    }
    else if (type == ARRAY_INDEX) {
      return new ArrayIndexImpl(node);
    }
    else if (type == EXPRESSION || type == CLOSURE) {
      return new PhpExpressionImpl(node);
    }
    else if (type == EXIT_EXPRESSION) {
      return new PhpExitImpl(node);
    }
    else if (type == DO_WHILE) {
      return new DoWhileImpl(node);
    }
    else if (type == FUNCTION) {
      return new FunctionImpl(node);
    }
    else if (type == DEFINE) {
      return new PhpDefineImpl(node);
    }
    else if (type == CONST) {
      return new ConstantImpl(node);
    }
    else if (type == USE_LIST) {
      return new PhpUseListImpl(node);
    }
    else if (type == USE) {
      return new PhpUseImpl(node);
    }
    else if (type == TRAIT_USE_RULE) {
      return new PhpTraitUseRuleImpl(node);
    }
    else if (type == NS_REFERENCE) {
      return new PhpNamespaceReferenceImpl(node);
    }
    else if (type == PARAMETER_LIST) {
      return new ParameterListImpl(node);
    }
    else if (type == NOT_PROMOTED_PARAMETER) {
      return new ParameterImpl(node);
    }
    else if (type == PROMOTED_FIELD_PARAMETER) {
      return new PhpPromotedFieldParameterImpl(node);
    }
    else if (type == RETURN_TYPE) {
      return new PhpReturnTypeImpl(node);
    }
    else if (type == NEW_EXPRESSION) {
      return new NewExpressionImpl(node);
    }
    else if (BINARY_EXPRESSIONS.contains(type)) {
      if (type == CONCATENATION_EXPRESSION) {
        return new ConcatenationExpressionImpl(node);
      }
      return new BinaryExpressionImpl(node);
    }
    else if (UNARY_EXPRESSIONS.contains(type)) {
      return new UnaryExpressionImpl(node);
    }
    else if (type == PARENTHESIZED_EXPRESSION) {
      return new ParenthesizedExpressionImpl(node);
    }
    else if (type == TERNARY_EXPRESSION) {
      return new TernaryExpressionImpl(node);
    }
    else if (type == SILENCE_EXPRESSION) {
      return new UnaryExpressionImpl(node);
    }
    else if (type == ASSIGNMENT_EXPRESSION) {
      return new AssignmentExpressionImpl(node);
    }
    else if (type == RETURN) {
      return new PhpReturnImpl(node);
    }
    else if (type == YIELD) {
      return new PhpYieldImpl(node);
    }
    else if (type == SELF_ASSIGNMENT_EXPRESSION) {
      return new SelfAssignmentExpressionImpl(node);
    }
    else if (type == INCLUDE_EXPRESSION) {
      return new IncludeImpl(node);
    }
    else if (type == CLASS_METHOD) {
      return new MethodImpl(node);
    }
    else if (type == NAMESPACE) {
      return new PhpNamespaceImpl(node);
    }
    else if (type == CLASS) {
      return new PhpClassImpl(node);
    }
    else if (type == ENUM_CASE) {
      return new PhpEnumCaseImpl(node);
    }
    else if (type == CATCH) {
      return new CatchImpl(node);
    }
    else if (type == FINALLY) {
      return new FinallyImpl(node);
    }
    else if (type == FOREACH) {
      return new ForeachImpl(node);
    }
    else if (type == WHILE) {
      return new WhileImpl(node);
    }
    else if (type == GLOBAL) {
      return new GlobalImpl(node);
    }
    else if (type == STATIC_STATEMENT) {
      return new PhpStaticStatementImpl(node);
    }
    else if (type == MULTIASSIGNMENT_EXPRESSION) {
      return new MultiassignmentExpressionImpl(node);
    }
    else if (type == CLASS_FIELD) {
      return new FieldImpl(node);
    }
    else if (type == CLASS_CONST) {
      return new ClassConstImpl(node);
    }
    else if (type == IF) {
      return new IfImpl(node);
    }
    else if (type == ELSE_IF) {
      return new ElseIfImpl(node);
    }
    else if (type == ELSE) {
      return new ElseImpl(node);
    }
    else if (type == FOR) {
      return new ForImpl(node);
    }
    else if (type == CLASS_REFERENCE) {
      return new ClassReferenceImpl(node);
    }
    else if (type == FIELD_REFERENCE) {
      return new FieldReferenceImpl(node);
    }
    else if (type == FUNCTION_CALL) {
      return new FunctionReferenceImpl(node);
    }
    else if (type == CALLABLE_FUNCTION) {
      return new PhpCallableFunctionImpl(node);
    }
    else if (type == CALLABLE_METHOD) {
      return new PhpCallableMethodImpl(node);
    }
    else if (type == METHOD_REFERENCE) {
      return new MethodReferenceImpl(node);
    }
    else if (type == EXTENDS_LIST) {
      return new ExtendsListImpl(node);
    }
    else if (type == IMPLEMENTS_LIST) {
      return new ImplementsListImpl(node);
    }
    else if (type == CLASS_CONSTANT_REFERENCE) {
      return new ClassConstantReferenceImpl(node);
    }
    else if (type == CONSTANT_REF) {
      return new ConstantReferenceImpl(node);
    }
    else if (type == TRY) {
      return new TryImpl(node);
    }
    else if (type == DECLARE) {
      return new DeclareImpl(node);
    }
    else if (type == STRING) {
      return new StringLiteralExpressionImpl(node);
    }
    else if (type == NUMBER) {
      return new PhpExpressionImpl(node);
    }
    else if (type == HEREDOC) {
      return new StringLiteralExpressionImpl(node);
    }
    else if (type == BREAK) {
      return new PhpBreakImpl(node);
    }
    else if (type == CONTINUE) {
      return new PhpContinueImpl(node);
    }
    else if (type == MODIFIER_LIST) {
      return new PhpModifierListImpl(node);
    }
    else if (type == ISSET_EXPRESSION) {
      return new PhpIssetImpl(node);
    }
    else if (type == EMPTY_EXPRESSION) {
      return new PhpEmptyImpl(node);
    }
    else if (type == EVAL_EXPRESSION) {
      return new PhpEvalImpl(node);
    }
    else if (type == UNSET) {
      return new PhpUnsetImpl(node);
    }
    else if (type == PRINT_EXPRESSION) {
      return new PhpPrintExpressionImpl(node);
    }
    else if (type == THROW_EXPRESSION) {
      return new PhpThrowExpressionImpl(node);
    }
    else if (type == GOTO) {
      return new PhpGotoImpl(node);
    }
    else if (type == GOTO_LABEL) {
      return new PhpGotoLabelImpl(node);
    }
    else if (type == SHELL_COMMAND) {
      return new PhpShellCommandExpressionImpl(node);
    }
    else if (type == PARAMETER_TYPE) {
      return new PhpParameterTypeImpl(node);
    }
    else if (type == FIELD_TYPE) {
      return new PhpFieldTypeImpl(node);
    }
    else if (type == BACKED_ENUM_TYPE) {
      return new PhpBackedEnumTypeImpl(node);
    }
    else if (type == CLASS_CONSTANT_TYPE) {
      return new PhpClassConstantTypeImpl(node);
    }
    else if (type == MATCH_EXPRESSION) {
      return new PhpMatchExpressionImpl(node);
    }
    else if (type == MATCH_ARM) {
      return new PhpMatchArmImpl(node);
    }
    else if (type == DEFAULT_MATCH_ARM) {
      return new PhpDefaultMatchArmImpl(node);
    }
    else if (type == ATTRIBUTE) {
      return new PhpAttributeImpl(node);
    }
    else if (type == ATTRIBUTES_LIST) {
      return new PhpAttributesListImpl(node);
    }
    else if (type == CLASS_FIELDS) {
      return new PhpClassFieldsListImpl(node);
    }
    else if (type == CLASS_CONSTANTS) {
      return new PhpClassConstantsListImpl(node);
    }
    else if (type == PROPERTY_HOOK) {
      return new PhpPropertyHookImpl(node);
    }
    else {
      return new PhpPsiElementImpl(node);
    }
  }
}
