/*
 * Parses PHP with a definition whose createElement picks the PSI class of each statement's element
 * type and gives every other node a plain PhpASTElementImpl. After parsing, wrap walks the tree
 * and sets a PSI on each composite node, and find returns the first node, in pre-order, whose PSI
 * is of the requested class. Each test then calls one statement's accessors and checks the text of
 * the parts they return.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.PsiBuilderFactory;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.CompositeElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.parser.BasicPhpParserDefinition;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpSwitch;
import com.jetbrains.php.lang.psi.elements.Try;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/** The statements read their parts from the trees the PHP parser builds. */
class PhpStatementsTest {
  private static final IFileElementType FILE = new IFileElementType("TEST_FILE", PhpLanguage.INSTANCE);
  /**
   * Element type to PSI constructor; CASE and CASE_DEFAULT both map to PhpCaseImpl, and
   * Map.ofEntries would throw on a repeated key when the class loads.
   */
  private static final Map<IElementType, Function<ASTNode, PsiElement>> STATEMENTS = Map.ofEntries(
    Map.entry(PhpElementTypes.IF, IfImpl::new), Map.entry(PhpElementTypes.ELSE_IF, ElseIfImpl::new), Map.entry(PhpElementTypes.ELSE, ElseImpl::new),
    Map.entry(PhpElementTypes.FOR, ForImpl::new), Map.entry(PhpElementTypes.FOREACH, ForeachImpl::new),
    Map.entry(PhpElementTypes.SWITCH, PhpSwitchImpl::new), Map.entry(PhpElementTypes.CASE, PhpCaseImpl::new),
    Map.entry(PhpElementTypes.CASE_DEFAULT, PhpCaseImpl::new), Map.entry(PhpElementTypes.TRY, TryImpl::new),
    Map.entry(PhpElementTypes.CATCH, CatchImpl::new), Map.entry(PhpElementTypes.FINALLY, FinallyImpl::new),
    Map.entry(PhpElementTypes.GROUP_STATEMENT, GroupStatementSimpleImpl::new), Map.entry(PhpElementTypes.STATEMENT, StatementImpl::new),
    Map.entry(PhpElementTypes.DECLARE, DeclareImpl::new));
  private static final BasicPhpParserDefinition DEFINITION = new BasicPhpParserDefinition() {
    @Override
    public IFileElementType getFileNodeType() {
      return FILE;
    }

    @Override
    public PsiElement createElement(ASTNode node) {
      Function<ASTNode, PsiElement> statement = STATEMENTS.get(node.getElementType());
      // Any type not in STATEMENTS falls back to PhpASTElementImpl, which is why variables here
      // are not Variable PSI.
      return statement != null ? statement.apply(node) : new PhpASTElementImpl(node);
    }

    @Override
    public PsiFile createFile(FileViewProvider viewProvider) {
      return null;
    }
  };

  private static <T> T first(String text, Class<T> aClass) {
    ASTNode root = DEFINITION.createParser(null)
      .parse(FILE, PsiBuilderFactory.getInstance().createBuilder(DEFINITION, DEFINITION.createLexer(null), text));
    // wrap must run before find, because find matches on node.getPsi().
    wrap(root);
    return find(root, aClass);
  }

  /** Gives each composite node of the tree the PSI this test's definition makes for it. */
  private static void wrap(ASTNode node) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      // Only composite nodes get a PSI from the definition, and every child is walked, whatever
      // its kind; the root itself is not given one, since the walk starts at its children.
      if (child instanceof CompositeElement composite) composite.setPsi(DEFINITION.createElement(child));
      wrap(child);
    }
  }

  private static <T> T find(ASTNode node, Class<T> aClass) {
    // A node is checked before its children, so the outermost match wins, and null comes back when
    // nothing matches.
    if (node instanceof CompositeElement && aClass.isInstance(node.getPsi())) return aClass.cast(node.getPsi());
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      T found = find(child, aClass);
      if (found != null) return found;
    }
    return null;
  }

  @Test
  void ifReadsConditionBodyAndBranches() {
    // The elseif body `g();` has no braces, and the else branch is reached through getElseBranch
    // rather than the elseif list.
    If statement = first("<?php if ($a) { f(); } elseif ($b) g(); else { h(); }", If.class);
    assertEquals("$a", statement.getCondition().getText());
    assertEquals("{ f(); }", statement.getStatement().getText());
    assertEquals(1, statement.getElseIfBranches().length);
    assertEquals("$b", statement.getElseIfBranches()[0].getCondition().getText());
    assertEquals("{ h(); }", statement.getElseBranch().getStatement().getText());
  }

  @Test
  void loopsReadTheirParts() {
    For loop = first("<?php for ($i = 0, $j = 1; $i < 3; $i++) {}", For.class);
    // The two comma-separated initial expressions, $i = 0 and $j = 1, give a length of 2.
    assertEquals(2, loop.getInitialExpressions().length);
    assertEquals("$i < 3", loop.getConditionalExpressions()[0].getText());
    assertEquals("$i++", loop.getRepeatedExpressions()[0].getText());
    assertEquals("{}", loop.getStatement().getText());

    ForeachStatement foreach = first("<?php foreach ($list as $k => $v) {}", ForeachStatement.class);
    assertEquals("$list", foreach.getArray().getText());
    // Variables here are plain PHP elements, not Variable PSI, so key and value are not typed as variables.
    assertNull(foreach.getKey());
    assertEquals("{}", foreach.getStatement().getText());
  }

  @Test
  void switchAndTryReadTheirClauses() {
    PhpSwitch statement = first("<?php switch ($x) { case 1: f(); break; default: g(); }", PhpSwitch.class);
    assertEquals("$x", statement.getArgument().getText());
    assertEquals(1, statement.getCases().length);
    // default is not counted among getCases, so the one case is `case 1`.
    assertEquals("1", statement.getCases()[0].getCondition().getText());
    assertNotNull(statement.getDefaultCase());
    // The default case carries no condition.
    assertNull(statement.getDefaultCase().getCondition());

    Try tryStatement = first("<?php try { f(); } catch (A | B $e) { } finally { g(); }", Try.class);
    assertEquals("{ f(); }", tryStatement.getStatement().getText());
    // `catch (A | B $e)` is one catch clause, not two.
    assertEquals(1, tryStatement.getCatchClauses().length);
    assertEquals("{ g(); }", tryStatement.getFinallyBlock().getStatement().getText());
  }

  @Test
  void onlyTheStrictTypesDirectiveIsFound() {
    // Of the two directives, only STRICT_TYPES=1 comes back, and a declare holding only ticks
    // gives null.
    PsiElement directive = DeclareImpl.getStrictTypesDirective(first("<?php declare(ticks=1, STRICT_TYPES=1);", DeclareImpl.class));
    assertEquals("STRICT_TYPES=1", directive.getText());
    assertNull(DeclareImpl.getStrictTypesDirective(first("<?php declare(ticks=1);", DeclareImpl.class)));
  }
}
