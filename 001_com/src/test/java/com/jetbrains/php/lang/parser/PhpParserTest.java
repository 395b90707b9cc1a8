/*
 * Builds a bare parser definition around a test file type, parses PHP text through the platform's
 * PsiBuilder and prints the resulting AST as one compact string, so each test compares a whole
 * tree against one expected literal. parse first checks that the root's text equals the input, so
 * no character is lost or doubled, and then hands the root to tree, which renders it recursively.
 * root is also called on its own where a test looks up a single node instead of the printed tree.
 * The tests cover declarations, operator precedence, error recovery, doc comment tags and types,
 * switch groups, code fragments, and a loop that parses every prefix of one sample.
 */
package com.jetbrains.php.lang.parser;

import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.TokenType;
import com.intellij.psi.impl.source.tree.LazyParseableElement;
import com.intellij.psi.impl.source.tree.LeafElement;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.parser.BasicPhpParserDefinition;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PhpParserTest {
  /**
   * Root element type shared by the definition and every parse call; its name is the first word of
   * every expected tree.
   */
  private static final IFileElementType FILE = new IFileElementType("TEST_FILE", PhpLanguage.INSTANCE);
  /**
   * Overrides only what parsing needs without a project: the file node type, a plain PSI wrapper
   * for each node it is asked about, and no file PSI.
   */
  private static final BasicPhpParserDefinition DEFINITION = new BasicPhpParserDefinition() {
    @Override
    public IFileElementType getFileNodeType() {
      return FILE;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
      return new ASTWrapperPsiElement(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
      // No PsiFile is ever built, so the tests work on the AST and never on a file's PSI.
      return null;
    }
  };

  /** The tree as TYPE(children), leaves as their text, whitespace left out. */
  private static String parse(String text) {
    ASTNode root = root(text);
    // Whitespace is left out of the printed tree, so this text comparison is what catches a token
    // the tree dropped or repeated.
    assertEquals(text, root.getText());
    return tree(root);
  }

  private static ASTNode root(String text) {
    // Both the parser and the lexer are created with a null project, and the builder lexes the raw
    // text with the definition's own lexer.
    return DEFINITION.createParser(null)
      .parse(FILE, PsiBuilderFactory.getInstance().createBuilder(DEFINITION, DEFINITION.createLexer(null), text));
  }

  private static String tree(ASTNode node) {
    // Leaves print their text, which keeps keywords and punctuation in the expected strings, e.g.
    // "(" and ";".
    if (node instanceof LeafElement) return node.getText();
    // An error node prints only its message and not the tokens it holds, so the stray '}' in the
    // recovery test shows up only as ERROR(Unexpected '}').
    if (node.getPsi() instanceof PsiErrorElement) return "ERROR(" + ((PsiErrorElement)node.getPsi()).getErrorDescription() + ")";
    StringBuilder result = new StringBuilder(node.getElementType().toString()).append('(');
    String separator = "";
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // The separator is set only after a child has been printed, so skipped whitespace leaves no
      // double spaces, and a node with no other children prints as TYPE(), e.g. IMPLEMENTS_LIST().
      if (child.getElementType() == TokenType.WHITE_SPACE) continue;
      result.append(separator).append(tree(child));
      separator = " ";
    }
    return result.append(')').toString();
  }

  @Test
  void declarationsAndStatements() {
    // The namespace without braces takes the rest of the file into a nested group, an empty
    // IMPLEMENTS_LIST is still built, and the colon form of if/else closes with endif inside the
    // IF node.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php NAMESPACE(namespace NS_REFERENCE(A \\) B ; NON_LAZY_GROUP_STATEMENT(" +
                 "USE_LIST(use USE(CLASS_REFERENCE(NS_REFERENCE(C \\) D) as E) ;) " +
                 "CLASS(abstract class F EXTENDS_LIST(extends CLASS_REFERENCE(E)) IMPLEMENTS_LIST() { " +
                 "CLASS_FIELDS(MODIFIER_LIST(private) FIELD_TYPE(? CLASS_REFERENCE(int)) CLASS_FIELD($x = NUMBER(1)) ;) " +
                 "CLASS_METHOD(MODIFIER_LIST(public) function m ( PARAMETER_LIST(NOT_PROMOTED_PARAMETER(PARAMETER_TYPE(CLASS_REFERENCE(array)) " +
                 "& $a = PARAMETER_DEFAULT_VALUE(ARRAY_CREATION_EXPRESSION([ ]))) , PROMOTED_FIELD_PARAMETER(private readonly $b)) ) " +
                 ": RETURN_TYPE(CLASS_REFERENCE(static)) GROUP_STATEMENT({ RETURN(return NEW_EXPRESSION(new CLASS_REFERENCE(static) " +
                 "( PARAMETER_LIST() )) ;) })) }) " +
                 "IF(if ( VARIABLE($a) ) : NON_LAZY_GROUP_STATEMENT(ECHO(echo STRING(\" x VARIABLE($a) \") ;)) ELSE(else : NON_LAZY_GROUP_STATEMENT()) endif ;)))))",
                 parse("<?php namespace A\\B; use C\\D as E; abstract class F extends E { private ?int $x = 1; " +
                       "public function m(array &$a = [], private readonly $b): static { return new static(); } } " +
                       "if ($a): echo \"x$a\"; else: endif;"));
  }

  @Test
  void expressionPrecedenceAndAssignments() {
    // Precedence traced: `or` binds loosest, so the whole assignment is its left operand; 1 + 2 *
    // 3 gives ADDITIVE(1, MULTIPLICATIVE(2, 3)), which sits under ??, which is the ternary's
    // condition; ! wraps the instanceof; the nullsafe ?-> prints as the two tokens "?" and "->".
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php STATEMENT(LITERAL_LOGICAL_EXPRESSION(ASSIGNMENT_EXPRESSION(VARIABLE($a) = " +
                 "TERNARY_EXPRESSION(COALESCE_EXPRESSION(VARIABLE($b) ?? ADDITIVE_EXPRESSION(NUMBER(1) + " +
                 "MULTIPLICATIVE_EXPRESSION(NUMBER(2) * NUMBER(3)))) ? CONCATENATION_EXPRESSION(VARIABLE($c) . " +
                 "METHOD_REFERENCE(VARIABLE($d) ? -> list ( PARAMETER_LIST() ))) : INFIX_EXPRESSION(! INSTANCEOF_EXPRESSION(VARIABLE($e) " +
                 "instanceof CLASS_REFERENCE(F))))) or CLOSURE(FUNCTION(fn ( PARAMETER_LIST() ) => SELF_ASSIGNMENT_EXPRESSION(VARIABLE($g) " +
                 "+= CLASS_CONSTANT_REFERENCE(CLASS_REFERENCE(G) :: class))))) ;)))",
                 parse("<?php $a = $b ?? 1 + 2 * 3 ? $c . $d?->list() : !$e instanceof F or fn() => $g += G::class;"));
  }

  @Test
  void syntaxErrorIsMarkedAndParsingGoesOn() {
    // The missing ')' and ';' become empty error nodes inside the call's statement, the '}'
    // becomes an error of its own, and parsing goes on so that `$b;` is still a full STATEMENT.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php STATEMENT(FUNCTION_CALL(f ( PARAMETER_LIST(VARIABLE($a)) ERROR(')' expected)) ERROR(';' expected)) " +
                 "ERROR(Unexpected '}') STATEMENT(VARIABLE($b) ;)))",
                 parse("<?php f($a } $b;"));
  }

  @Test
  void docCommentIsParsedIntoTags() {
    // Each tag gets its own node; @method is a phpDocSpecialTag with its own method node, and
    // @covers C::m gives a phpDocRef while ::f with no class stays a plain tag value.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php DOC_COMMENT(/** * phpDocParam(@param phpDocType(int) | phpDocType(null) phpDocVariable($a) phpDocTagValue(text)) " +
                 "* phpDocReturn(@return phpDocType(NS_REFERENCE(\\ A \\) B)) * phpDocSpecialTag(@method phpDocMethodType(CLASS_REFERENCE(C)) phpDocMethod(m ( " +
                 "PARAMETER_LIST(NOT_PROMOTED_PARAMETER(phpDocMethodType(CLASS_REFERENCE(int)) $x)) ))) " +
                 "* phpDocTag(@template phpDocTemplate(T) of phpDocType(C)) * phpDocTag(@covers phpDocRef(C :: m)) " +
                 "* phpDocTag(@covers phpDocTagValue(:: f)) */) " +
                 "FUNCTION(function f ( PARAMETER_LIST() ) GROUP_STATEMENT({ }))))",
                 parse("<?php /**\n * @param int|null $a text\n * @return \\A\\B\n * @method C m(int $x)\n * @template T of C\n * @covers C::m\n * @covers ::f\n */ function f() {}"));
  }

  /**
   * With nothing after the comment, the file's group closes right after <?php and the DOC_COMMENT
   * is its sibling, whereas in the test above a function follows and the comment stays inside the
   * group.
   */
  @Test
  void methodTagWithANullableReturnTypeAndAnInlineTagAfterATypeAreParsed() {
    // The inline tag after the return type is a tag of its own, not a shape of that type.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocSpecialTag(@method ? phpDocMethodType(CLASS_REFERENCE(C)) " +
                 "phpDocMethod(m ( PARAMETER_LIST() ))) phpDocReturn(@return phpDocType(C) phpDocTagValue({)) phpDocTag(@see phpDocRef(D)) } */))",
                 parse("<?php /** @method ?C m() @return C {@see D} */"));
  }

  @Test
  void docTypeArgumentsAndShapesAreAttributeListsOfTypes() {
    // The type readers walk a phpDocAttributeList: generic arguments and shape values are phpDocTypes, keys and
    // int's range bounds stay tokens.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocReturn(@return phpDocType(array " +
                 "phpDocAttributeList({ a ? : phpDocType(int) , 0 : phpDocType(Foo phpDocAttributeList(< " +
                 "phpDocType(NS_REFERENCE(\\) B) >)) })) | phpDocType(int phpDocAttributeList(< 0 , max >))) */))",
                 parse("<?php /** @return array{a?: int, 0: Foo<\\B>}|int<0, max> */"));
    // @extends is a plain phpDocTag, yet its generic argument is still a phpDocType inside an
    // attribute list.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocTag(@extends phpDocType(Base " +
                 "phpDocAttributeList(< phpDocType(int) >))) */))", parse("<?php /** @extends Base<int> */"));
    // In a shape spread over several lines, the leading asterisks of the inner lines end up as
    // tokens inside the attribute list, and the nullable ? stays outside the value's phpDocType.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** * phpDocParam(@var phpDocType(array " +
                 "phpDocAttributeList({ * a : ? phpDocType(string) , * })) phpDocVariable($x)) */))",
                 parse("<?php /**\n * @var array{\n *   a: ?string,\n * } $x\n */"));
    // A callable's parameter and return types are nested phpDocTypes, and a parenthesised union
    // with [] after it is one type.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocParam(@param phpDocType(callable ( phpDocType(int) ) : " +
                 "phpDocType(void)) phpDocVariable($cb)) phpDocReturn(@return phpDocType(( phpDocType(A) | phpDocType(B) ) [ ])) */))",
                 parse("<?php /** @param callable(int): void $cb @return (A|B)[] */"));
  }

  @Test
  void varAndToolParamTagsAreParamTagsWithTheirVariable() {
    // The comment's PSI takes @var/@type and "@<tool>-param"/"-var" for param tags; @global reads its type and
    // variable, a tool's @template its parameter.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocParam(@var phpDocType(int) phpDocVariable($a)) " +
                 "phpDocParam(@psalm-param ? phpDocType(B) phpDocVariable($b)) phpDocTag(@global phpDocType(C) phpDocVariable($c)) " +
                 "phpDocTag(@psalm-template phpDocTemplate(T)) */))",
                 parse("<?php /** @var int $a @psalm-param ?B $b @global C $c @psalm-template T */"));
    // A tag may name its variable before its type or give no type at all: @param $x has only a
    // variable and text, and @var $v Foo puts the variable first; $this is read as a type.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php) DOC_COMMENT(/** phpDocReturn(@return phpDocType($this) | phpDocType(null)) " +
                 "phpDocParam(@param phpDocVariable($x) phpDocTagValue(The x)) phpDocParam(@var phpDocVariable($v) phpDocType(Foo)) */))",
                 parse("<?php /** @return $this|null @param $x The x @var $v Foo */"));
    // Uses root directly to reach the comment node instead of comparing a printed tree.
    ASTNode comment = root("<?php /** @method int m() */").findChildByType(PhpDocStubElementTypes.DOC_COMMENT);
    // The tag name token of a phpDocSpecialTag is an IDENTIFIER whose text includes the @.
    assertEquals("@method", comment.findChildByType(PhpDocStubElementTypes.phpDocSpecialTag).findChildByType(PhpTokenTypes.IDENTIFIER).getText());
  }

  @Test
  void defineWrapsItsCallAndKeywordsStayWhereThePsiReadsThem() {
    // define(...) gets a DEFINE node around its FUNCTION_CALL, `yield from` is one YIELD node, and
    // a grouped use keeps its `function` keyword inside the USE it applies to.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php STATEMENT(DEFINE(FUNCTION_CALL(define ( PARAMETER_LIST(NUMBER(1)) ))) ;) " +
                 "STATEMENT(YIELD(yield from VARIABLE($a)) ;) USE_LIST(use USE_BRACES(NS_REFERENCE(A \\) { " +
                 "USE(function FUNCTION_CALL(b)) , USE(CLASS_REFERENCE(C)) }) ;)))",
                 parse("<?php define(1); yield from $a; use A\\{function b, C};"));
  }

  /**
   * A case may end with ';' instead of ':', as case 2 shows; case 4's empty braces are followed by
   * break, so they sit inside an unbraced group, while case 3's braces are all it holds.
   */
  @Test
  void caseStatementsAreTheGroupOfTheCase() {
    // A case's readers take its statements from its group: a group without braces (empty for a case that falls
    // through), or the braced block that is all the case holds.
    assertEquals("TEST_FILE(NON_LAZY_GROUP_STATEMENT(<?php SWITCH(switch ( VARIABLE($a) ) { CASE(case NUMBER(1) : NON_LAZY_GROUP_STATEMENT()) " +
                 "CASE(case NUMBER(2) ; NON_LAZY_GROUP_STATEMENT(STATEMENT(FUNCTION_CALL(f ( PARAMETER_LIST() )) ;) BREAK(break ;))) " +
                 "CASE(case NUMBER(3) : GROUP_STATEMENT({ BREAK(break ;) })) " +
                 "CASE(case NUMBER(4) : NON_LAZY_GROUP_STATEMENT(GROUP_STATEMENT({ }) BREAK(break ;))) CASE_DEFAULT(default : NON_LAZY_GROUP_STATEMENT()) }) " +
                 "SWITCH(switch ( VARIABLE($a) ) : CASE_DEFAULT(default : NON_LAZY_GROUP_STATEMENT()) endswitch ;)))",
                 parse("<?php switch ($a) { case 1: case 2; f(); break; case 3: { break; } case 4: { } break; default: } " +
                       "switch ($a): default: endswitch;"));
  }

  @Test
  void codeFragmentIsPhpFromItsFirstCharacter() {
    // A code fragment lexes as PHP from its first character with no <?php, and its parsed root is
    // the expression itself, not a file node.
    ASTNode first = PhpElementTypes.EXPRESSION_CODE_FRAGMENT.parseContents(new LazyParseableElement(PhpElementTypes.EXPRESSION_CODE_FRAGMENT, "$a + 1"));
    assertEquals("ADDITIVE_EXPRESSION(VARIABLE($a) + NUMBER(1))", tree(first));
  }

  /** Text cut anywhere (as while typing) still lexes and parses, ends, and keeps every character; a broken trait rule stops. */
  @Test
  @Timeout(60)
  void everyPrefixParsesToItsText() {
    // The sample mixes HTML before <?php, an attribute, trait adaptations, a property hook, a
    // by-reference method, variadics, every kind of string interpolation, a heredoc, backticks,
    // match, colon-form foreach, multi-catch, a close tag and <?=.
    String sample = "<p><?php /** @param int $a */ #[A(1, x: 2)] final class X extends Y { use T { a as protected b; T::c insteadof U; } " +
                    "public int $p { get => 1; } function &m(?int $a = null, ...$r): static { return $a <=> $b; } }\n" +
                    "$s = \"a $b[0] {$c->d['x']} ${e}\" . <<<EOT\n x {$y}\n EOT . `ls $d`; $f = fn($x) => match($x) { 1, 2 => 'a', default => 0 };\n" +
                    "foreach ($a as $k => [$v]): endforeach; try { yield from g(); } catch (A|B $e) { } ?>x<?= (int)$a ?>";
    // i runs up to sample.length() inclusive, so both the empty string and the full text are
    // parsed, and every prefix goes through parse's text check; the timeout fails the test if some
    // prefix makes the parser loop.
    for (int i = 0; i <= sample.length(); i++) parse(sample.substring(0, i));
  }
}
