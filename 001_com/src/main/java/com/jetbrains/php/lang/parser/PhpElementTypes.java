/*
 * Declares the node types the PHP parser marks and the token sets that group them, all as
 * constants of one interface that also inherits the stub types. The types are compared by
 * identity, as PhpParser does when it checks which fragment root it was given, so each constant is
 * one shared instance. The nested PhpCodeFragmentFileElementType is the root of a code fragment.
 * When the platform asks it to parse a chameleon node's text, parseContents builds a PsiBuilder
 * over that text with the fragment lexer. It then runs the parser from createParser, PhpParser by
 * default, with itself as the root type.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageParserDefinitions;
import com.intellij.lang.ParserDefinition;
import com.intellij.lang.PsiBuilder;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.lang.PsiParser;
import com.intellij.openapi.project.Project;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpElementType;

/**
 * The node types of the PHP tree that the parser builds. The types of the nodes that stubs are kept for
 * (classes, functions, methods, fields, constants, namespaces, uses, variables ...) are the stub element
 * types, inherited from PhpStubElementTypes.
 */
public interface PhpElementTypes extends PhpStubElementTypes {
  /**
   * Statement marks a bare ';' and an expression statement with this type; the other statements
   * get the specific types below.
   */
  IElementType STATEMENT = new PhpElementType("STATEMENT");
  IElementType ECHO = new PhpElementType("ECHO");
  IElementType THROW = new PhpElementType("THROW");
  /**
   * Statement.parseBlock closes every braced block with this type, even one whose '{' was missing.
   */
  IElementType GROUP_STATEMENT = new PhpElementType("GROUP_STATEMENT");
  /**
   * The brace-less groups: a whole file's statements in PhpParser, and in Statement the body of an
   * alternative-syntax construct, of a namespace declared with ';', and of a case.
   */
  IElementType NON_LAZY_GROUP_STATEMENT = new PhpElementType("NON_LAZY_GROUP_STATEMENT");
  IElementType SWITCH = new PhpElementType("SWITCH");
  IElementType CASE = new PhpElementType("CASE");
  /**
   * The 'default' branch of a switch; a 'case' branch is CASE.
   */
  IElementType CASE_DEFAULT = new PhpElementType("CASE_DEFAULT");
  IElementType ARRAY_CREATION_EXPRESSION = new PhpElementType("ARRAY_CREATION_EXPRESSION");
  IElementType HASH_ARRAY_ELEMENT = new PhpElementType("HASH_ARRAY_ELEMENT");
  IElementType ARRAY_KEY = new PhpElementType("ARRAY_KEY");
  IElementType ARRAY_VALUE = new PhpElementType("ARRAY_VALUE");
  IElementType ARRAY_ACCESS_EXPRESSION = new PhpElementType("ARRAY_ACCESS_EXPRESSION");
  IElementType ARRAY_INDEX = new PhpElementType("ARRAY_INDEX");
  IElementType EXPRESSION = new PhpElementType("EXPRESSION");
  IElementType CLOSURE = new PhpElementType("CLOSURE");
  IElementType EXIT_EXPRESSION = new PhpElementType("EXIT_EXPRESSION");
  IElementType DO_WHILE = new PhpElementType("DO_WHILE");
  /**
   * A 'const A = 1, B = 2;' statement; each name with its value is a CONST child.
   */
  IElementType CONSTANTS = new PhpElementType("CONSTANTS");
  /**
   * Names.parseNamespacePart marks the 'A\B\' before a name's last part with this type, and only
   * when such a part is there.
   */
  IElementType NS_REFERENCE = new PhpElementType("NS_REFERENCE");
  /**
   * The 'A\{B, C}' part of a group use, holding its namespace prefix and the USE items inside the
   * braces.
   */
  IElementType USE_BRACES = new PhpElementType("USE_BRACES");
  IElementType PARAMETER_LIST = new PhpElementType("PARAMETER_LIST");
  IElementType PARAMETER_DEFAULT_VALUE = new PhpElementType("PARAMETER_DEFAULT_VALUE");
  IElementType RETURN_TYPE = new PhpElementType("RETURN_TYPE");
  IElementType NEW_EXPRESSION = new PhpElementType("NEW_EXPRESSION");
  IElementType PARENTHESIZED_EXPRESSION = new PhpElementType("PARENTHESIZED_EXPRESSION");
  IElementType TERNARY_EXPRESSION = new PhpElementType("TERNARY_EXPRESSION");
  IElementType SILENCE_EXPRESSION = new PhpElementType("SILENCE_EXPRESSION");
  IElementType ASSIGNMENT_EXPRESSION = new PhpElementType("ASSIGNMENT_EXPRESSION");
  IElementType SELF_ASSIGNMENT_EXPRESSION = new PhpElementType("SELF_ASSIGNMENT_EXPRESSION");
  IElementType MULTIASSIGNMENT_EXPRESSION = new PhpElementType("MULTIASSIGNMENT_EXPRESSION");
  IElementType RETURN = new PhpElementType("RETURN");
  IElementType YIELD = new PhpElementType("YIELD");
  IElementType CATCH = new PhpElementType("CATCH");
  IElementType FINALLY = new PhpElementType("FINALLY");
  IElementType FOREACH = new PhpElementType("FOREACH");
  IElementType FOR = new PhpElementType("FOR");
  IElementType WHILE = new PhpElementType("WHILE");
  IElementType IF = new PhpElementType("IF");
  IElementType ELSE_IF = new PhpElementType("ELSE_IF");
  IElementType ELSE = new PhpElementType("ELSE");
  IElementType GLOBAL = new PhpElementType("GLOBAL");
  IElementType STATIC_STATEMENT = new PhpElementType("STATIC_STATEMENT");
  /**
   * Names.parseClassReference also closes this node around 'static', 'array' or 'callable', and
   * around nothing, after an error, when no name starts.
   */
  IElementType CLASS_REFERENCE = new PhpElementType("CLASS_REFERENCE");
  IElementType FIELD_REFERENCE = new PhpElementType("FIELD_REFERENCE");
  /**
   * Besides calls, Statement marks the target of a 'use function' import with this type.
   */
  IElementType FUNCTION_CALL = new PhpElementType("FUNCTION_CALL");
  IElementType CALLABLE_FUNCTION = new PhpElementType("CALLABLE_FUNCTION");
  IElementType CALLABLE_METHOD = new PhpElementType("CALLABLE_METHOD");
  IElementType METHOD_REFERENCE = new PhpElementType("METHOD_REFERENCE");
  IElementType EXTENDS_LIST = new PhpElementType("EXTENDS_LIST");
  IElementType IMPLEMENTS_LIST = new PhpElementType("IMPLEMENTS_LIST");
  IElementType CLASS_CONSTANT_REFERENCE = new PhpElementType("CLASS_CONSTANT_REFERENCE");
  /**
   * Statement also marks the target of a 'use const' import with this type.
   */
  IElementType CONSTANT_REF = new PhpElementType("CONSTANT_REF");
  IElementType TRY = new PhpElementType("TRY");
  IElementType DECLARE = new PhpElementType("DECLARE");
  /**
   * One 'name = value' directive inside declare(...).
   */
  IElementType DECLARE_DIRECTIVE = new PhpElementType("DECLARE_DIRECTIVE");
  IElementType STRING = new PhpElementType("STRING");
  IElementType NUMBER = new PhpElementType("NUMBER");
  IElementType HEREDOC = new PhpElementType("HEREDOC");
  IElementType SHELL_COMMAND = new PhpElementType("SHELL_COMMAND");
  IElementType BREAK = new PhpElementType("BREAK");
  IElementType CONTINUE = new PhpElementType("CONTINUE");
  IElementType MODIFIER_LIST = new PhpElementType("MODIFIER_LIST");
  IElementType ISSET_EXPRESSION = new PhpElementType("ISSET_EXPRESSION");
  IElementType EMPTY_EXPRESSION = new PhpElementType("EMPTY_EXPRESSION");
  IElementType EVAL_EXPRESSION = new PhpElementType("EVAL_EXPRESSION");
  IElementType UNSET = new PhpElementType("UNSET");
  IElementType PRINT_EXPRESSION = new PhpElementType("PRINT_EXPRESSION");
  IElementType THROW_EXPRESSION = new PhpElementType("THROW_EXPRESSION");
  IElementType GOTO = new PhpElementType("GOTO");
  /**
   * A 'label:' statement, chosen when an identifier is followed by a colon.
   */
  IElementType GOTO_LABEL = new PhpElementType("GOTO_LABEL");
  IElementType PARAMETER_TYPE = new PhpElementType("PARAMETER_TYPE");
  IElementType FIELD_TYPE = new PhpElementType("FIELD_TYPE");
  IElementType BACKED_ENUM_TYPE = new PhpElementType("BACKED_ENUM_TYPE");
  IElementType CLASS_CONSTANT_TYPE = new PhpElementType("CLASS_CONSTANT_TYPE");
  IElementType CLASS_REFERENCES_GROUP = new PhpElementType("CLASS_REFERENCES_GROUP");
  IElementType MATCH_EXPRESSION = new PhpElementType("MATCH_EXPRESSION");
  IElementType MATCH_ARM = new PhpElementType("MATCH_ARM");
  IElementType DEFAULT_MATCH_ARM = new PhpElementType("DEFAULT_MATCH_ARM");
  IElementType ATTRIBUTES_LIST = new PhpElementType("ATTRIBUTES_LIST");
  IElementType PROPERTY_HOOKS = new PhpElementType("PROPERTY_HOOKS");
  IElementType CLONE_EXPRESSION = new PhpElementType("CLONE_EXPRESSION");
  /**
   * A node around one token of inline text outside the PHP tags.
   */
  IElementType HTML = new PhpElementType("HTML");
  IElementType PHP_OUTER_TYPE = new PhpElementType("PHP_OUTER_TYPE");
  /**
   * Statement takes this as Expression.parse's answer when no expression started, and then reports
   * an error or eats the token as unexpected.
   */
  IElementType EMPTY_INPUT = new PhpElementType("EMPTY_INPUT");
  IElementType STATIC_SCALAR = new PhpElementType("STATIC_SCALAR");
  IElementType ADDITIVE_EXPRESSION = new PhpElementType("ADDITIVE_EXPRESSION");
  IElementType MULTIPLICATIVE_EXPRESSION = new PhpElementType("MULTIPLICATIVE_EXPRESSION");
  IElementType CONCATENATION_EXPRESSION = new PhpElementType("CONCATENATION_EXPRESSION");
  IElementType SHIFT_EXPRESSION = new PhpElementType("SHIFT_EXPRESSION");
  IElementType BIT_EXPRESSION = new PhpElementType("BIT_EXPRESSION");
  IElementType RELATIONAL_EXPRESSION = new PhpElementType("RELATIONAL_EXPRESSION");
  IElementType EQUALITY_EXPRESSION = new PhpElementType("EQUALITY_EXPRESSION");
  IElementType LOGICAL_EXPRESSION = new PhpElementType("LOGICAL_EXPRESSION");
  IElementType LITERAL_LOGICAL_EXPRESSION = new PhpElementType("LITERAL_LOGICAL_EXPRESSION");
  IElementType COALESCE_EXPRESSION = new PhpElementType("COALESCE_EXPRESSION");
  IElementType INSTANCEOF_EXPRESSION = new PhpElementType("INSTANCEOF_EXPRESSION");
  IElementType INFIX_EXPRESSION = new PhpElementType("INFIX_EXPRESSION");
  IElementType INFIX_WRITE_EXPRESSION = new PhpElementType("INFIX_WRITE_EXPRESSION");
  IElementType POSTFIX_EXPRESSION = new PhpElementType("POSTFIX_EXPRESSION");
  IElementType CAST_EXPRESSION = new PhpElementType("CAST_EXPRESSION");

  /**
   * Unlike the fragment types below, this root is tied to PhpLanguage.INJECTABLE_INSTANCE rather
   * than PhpLanguage.INSTANCE.
   */
  IFileElementType INJECTED_PHP_FILE = new IFileElementType("INJECTED_PHP_FILE", PhpLanguage.INJECTABLE_INSTANCE);
  /**
   * PhpParser parses this root as plain statements, with no group node between them and the root.
   */
  IFileElementType CODE_FRAGMENT = new PhpCodeFragmentFileElementType("PHP code fragment");
  /**
   * PhpParser parses one expression first, then any remaining text as statements.
   */
  IFileElementType EXPRESSION_CODE_FRAGMENT = new PhpCodeFragmentFileElementType("PHP expression code fragment");
  /** A fragment holding a type declaration ("?int|Foo"), parsed as a return type. */
  IFileElementType TYPE_CODE_FRAGMENT = new PhpCodeFragmentFileElementType("PHP type code fragment");

  /**
   * Binary forms of expressions, with instanceof and coalesce counted among them.
   */
  TokenSet BINARY_EXPRESSIONS = TokenSet.create(ADDITIVE_EXPRESSION, MULTIPLICATIVE_EXPRESSION, CONCATENATION_EXPRESSION,
    SHIFT_EXPRESSION, BIT_EXPRESSION, RELATIONAL_EXPRESSION, EQUALITY_EXPRESSION, LOGICAL_EXPRESSION, LITERAL_LOGICAL_EXPRESSION,
    COALESCE_EXPRESSION, INSTANCEOF_EXPRESSION);
  /**
   * One-operand forms, with casts and clone counted among them.
   */
  TokenSet UNARY_EXPRESSIONS = TokenSet.create(INFIX_EXPRESSION, INFIX_WRITE_EXPRESSION, POSTFIX_EXPRESSION, CAST_EXPRESSION,
    CLONE_EXPRESSION);
  TokenSet ASSIGNMENTS = TokenSet.create(ASSIGNMENT_EXPRESSION, SELF_ASSIGNMENT_EXPRESSION, MULTIASSIGNMENT_EXPRESSION);
  TokenSet ANY_GROUP_STATEMENT = TokenSet.create(GROUP_STATEMENT, NON_LAZY_GROUP_STATEMENT);
  TokenSet SCALARS = TokenSet.create(NUMBER, STRING, HEREDOC, CONSTANT_REF, CLASS_CONSTANT_REFERENCE);
  TokenSet ASSIGNABLE = TokenSet.create(VARIABLE, ARRAY_ACCESS_EXPRESSION, FIELD_REFERENCE, CLASS_CONSTANT_REFERENCE);
  /**
   * Both the platform's generic whitespace type and the PHP lexer's own, so a test against this
   * set catches either.
   */
  TokenSet WHITESPACE_TOKENS = TokenSet.create(TokenType.WHITE_SPACE, PhpTokenTypes.WHITE_SPACE);
  TokenSet tsCOMMENTS = PhpTokenTypes.COMMENTS;
  TokenSet tsARRAY_EXPRESSIONS = TokenSet.create(ARRAY_CREATION_EXPRESSION, ARRAY_ACCESS_EXPRESSION);
  /**
   * Statement-level node types, with declarations and inline HTML among them. Group statements are
   * not in it (ANY_GROUP_STATEMENT holds those), nor are branch nodes such as ELSE or CASE.
   */
  TokenSet STATEMENTS = TokenSet.create(STATEMENT, ECHO, THROW, SWITCH, DO_WHILE, RETURN,
    FOREACH, FOR, WHILE, IF, GLOBAL, STATIC_STATEMENT, TRY, DECLARE, BREAK, CONTINUE, UNSET, GOTO, GOTO_LABEL, CONSTANTS, CLASS,
    FUNCTION, NAMESPACE, USE_LIST, HTML);
  /**
   * Every expression node type: the three sets above joined with the rest, among them the
   * inherited INCLUDE_EXPRESSION and DEFINE, and CLASS_REFERENCE.
   */
  TokenSet tsEXPRESSIONS = TokenSet.orSet(BINARY_EXPRESSIONS, UNARY_EXPRESSIONS, ASSIGNMENTS, TokenSet.create(EXPRESSION, CLOSURE,
    VARIABLE, ARRAY_CREATION_EXPRESSION, ARRAY_ACCESS_EXPRESSION, EXIT_EXPRESSION, NEW_EXPRESSION, PARENTHESIZED_EXPRESSION,
    TERNARY_EXPRESSION, SILENCE_EXPRESSION, YIELD, FIELD_REFERENCE, FUNCTION_CALL, CALLABLE_FUNCTION, CALLABLE_METHOD, METHOD_REFERENCE,
    CLASS_CONSTANT_REFERENCE, CONSTANT_REF, STRING, NUMBER, HEREDOC, SHELL_COMMAND, ISSET_EXPRESSION, EMPTY_EXPRESSION,
    EVAL_EXPRESSION, PRINT_EXPRESSION, THROW_EXPRESSION, MATCH_EXPRESSION, INCLUDE_EXPRESSION, DEFINE, CLASS_REFERENCE));

  /** The root type of a PHP code fragment file: code with no open tag, lexed as PHP from its first character. */
  class PhpCodeFragmentFileElementType extends IFileElementType {
    /**
     * Every fragment root is tied to PhpLanguage.INSTANCE, so parseContents finds the PHP parser
     * definition through it.
     */
    public PhpCodeFragmentFileElementType(String debugName) {
      super(debugName, PhpLanguage.INSTANCE);
    }

    /** The parser of the fragment: PHP statements, unless a kind of fragment parses its own element. */
    protected PsiParser createParser(Project project) {
      // parseContents calls this with a null project, so an override must work without one.
      return new PhpParser();
    }

    @Override
    public ASTNode parseContents(ASTNode chameleon) {
      // The parser definition is looked up by this type's language; the lexer passed on the next
      // line replaces the one the definition would give.
      ParserDefinition definition = LanguageParserDefinitions.INSTANCE.forLanguage(getLanguage());
      PsiBuilder builder = PsiBuilderFactory.getInstance().createBuilder(definition, new PhpCodeFragmentLexer(null), chameleon.getChars());
      // The parser marks the whole text with this type as root, and the first child of the built
      // tree is that node, which takes the chameleon's place.
      return createParser(null).parse(this, builder).getFirstChildNode();
    }
  }
}
