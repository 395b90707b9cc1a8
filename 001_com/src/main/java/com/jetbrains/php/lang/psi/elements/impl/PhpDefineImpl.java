/*
 * Represents a PHP define(...) call as a named constant. Name, namespace, value text and case
 * sensitivity come from the green stub when one exists, and otherwise from the call's arguments.
 * The first argument is flattened by collectOperands into string literals, __NAMESPACE__
 * references and numbers, whose texts are joined to form the name. getNameNode and setName rewrite
 * only the last of those operands.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ConcatenationExpression;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.stubs.PhpConstantStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDefineImpl extends PhpNamedElementImpl<PhpConstantStub> implements PhpDefine {
  private static final Logger LOG = Logger.getInstance(PhpDefineImpl.class);

  public PhpDefineImpl(final ASTNode node) {
    super(node);
  }

  public PhpDefineImpl(final PhpConstantStub stub) {
    super(stub, PhpStubElementTypes.DEFINE);
  }

  @Override
  public ItemPresentation getPresentation() {
    return PhpPresentationUtil.getConstantPresentation(this);
  }

  /**
   * The name node is the STRING_BODY child of the last operand of the first argument. For
   * define(__NAMESPACE__ . '\Foo', 1) that is the body of '\Foo'. It is null when there are no
   * arguments, no supported operands, or the last operand has no string body.
   */
  @Override
  public @Nullable ASTNode getNameNode() {
    final PsiElement[] parameters = getParameters();
    if (parameters.length > 0) {
      final List<PsiElement> operands = collectOperands(parameters[0]);
      final PsiElement lastOperand = ContainerUtil.getLastItem(operands);
      if (lastOperand != null) {
        return lastOperand.getNode().findChildByType(StaticScalar.STRING_BODY);
      }
    }
    return null;
  }

  /**
   * Without a stub, the joined unescaped text is reduced with PhpLangUtil.toShortName. It gets a
   * leading backslash when PhpLangUtil.isFqn accepts the full text.
   */
  @Override
  public @NotNull String getName() {
    final PhpConstantStub stub = getGreenStub();

    if (stub != null) {
      final String name = stub.getName();

      return (name != null) ? name : "";
    }

    final String name = getNameUnescaped();
    return (PhpLangUtil.isFqn(name) ? "\\" : "") + PhpLangUtil.toShortName(name);
  }


  @Override
  public @NotNull CharSequence getNameCS() {
    return getName();
  }


  @Override
  public @NotNull @NlsSafe String getNamespaceName() {
    PhpConstantStub stub = getGreenStub();

    if (stub != null) {
      return stub.getNamespaceName();
    }

    // Without a stub, the namespace is the parent namespace of the FQN form of the joined name
    // text.
    return PhpLangUtil.getParentNamespaceFQN(PhpLangUtil.toFQN(getNameUnescaped()));
  }

  /**
   * The result is empty both when define has no arguments and when collectOperands rejects the
   * first argument.
   */
  private @NotNull String getNameUnescaped() {
    final PsiElement[] parameters = getParameters();
    if (parameters.length > 0) {
      return collectOperands(parameters[0]).stream()
        .map(this::getOperandText).collect(Collectors.joining());
    }
    return "";
  }

  /**
   * Walks concatenations and parentheses iteratively with an explicit stack. The right operand is
   * pushed before the left, so operands come out in source order: 'A' . ('B' . 'C') yields [A, B,
   * C]. Any unsupported operand, or more than 100 processed elements, yields an empty list.
   */
  public static @NotNull List<PsiElement> collectOperands(final @NotNull PsiElement initialOperand) {
    if (initialOperand instanceof StringLiteralExpression) {
      return Collections.singletonList(initialOperand);
    }

    // Stays the shared empty list until the first accepted operand, so rejected inputs allocate
    // nothing.
    List<PsiElement> operands = Collections.emptyList();

    final Deque<PsiElement> stack = new ArrayDeque<>(Collections.singleton(initialOperand));
    int processed = 0;
    while (!stack.isEmpty()) {
      // The check happens before each pop, so the 102nd pop aborts with a logged error rather than
      // walking an arbitrarily deep tree.
      if (processed++ > 100) {
        LOG.error("Complex name '" + initialOperand.getText() + "' is too deep to analyze");
        return Collections.emptyList();
      }
      final PsiElement curr = stack.pop();
      if (curr instanceof ConcatenationExpression) {
        pushIfNotNull(stack, ((ConcatenationExpression)curr).getRightOperand());
        pushIfNotNull(stack, ((ConcatenationExpression)curr).getLeftOperand());
      }
      else if (curr instanceof ParenthesizedExpression) {
        final PhpPsiElement unparenthesized = ((ParenthesizedExpression)curr).extract();
        if (unparenthesized != null) {
          pushIfNotNull(stack, unparenthesized);
        }
      }
      else if (curr instanceof StringLiteralExpression || isNamespaceConstant(curr) ||
               PhpPsiUtil.isOfType(curr, PhpElementTypes.NUMBER)) {
        if (operands.isEmpty()) {
          operands = new ArrayList<>();
        }
        operands.add(curr);
      }
      else {
        // A variable, call or any other non-static operand means the name cannot be computed, so
        // everything collected so far is discarded.
        return Collections.emptyList();
      }
    }
    return operands;
  }

  private static void pushIfNotNull(final @NotNull Deque<PsiElement> stack, final @Nullable PsiElement operand) {
    if (operand != null) stack.push(operand);
  }

  /**
   * Returns null only for operand kinds that collectOperands never accepts.
   */
  private String getOperandText(final PsiElement operand) {
    if (operand instanceof StringLiteralExpression) {
      final StringLiteralExpression string = (StringLiteralExpression)operand;
      return PhpStringUtil.unescapeText(string.getContents(), string.isSingleQuote());
    }
    // Calls the superclass getNamespaceName on purpose. This class's override goes through
    // getNameUnescaped and would come back here again.
    if (isNamespaceConstant(operand)) {
      return PhpLangUtil.toName(super.getNamespaceName());
    }
    if (PhpPsiUtil.isOfType(operand, PhpElementTypes.NUMBER)) {
      return PhpPsiUtil.getLiteralText(operand);
    }
    return null;
  }

  public static boolean isNamespaceConstant(PsiElement e) {
    return (e instanceof ConstantReference) && "__NAMESPACE__".equals(e.getText());
  }

  /**
   * Does nothing when there is no name node or the name is unchanged. Otherwise the last operand's
   * body is replaced with a literal of the same token type. That literal is wrapped in single
   * quotes when the old one was single-quoted, else double quotes.
   */
  public PsiElement setName(final @NotNull @NonNls String name) {
    final ASTNode nameNode = getNameNode();
    if (nameNode != null && !getName().equals(name)) {
      final char quote = nameNode.getElementType() == PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE ? '\'' : '"';
      final PsiElement constantReference = PhpPsiElementFactory.createFromText(getProject(), nameNode.getElementType(), quote + name + quote);
      nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNode());
    }
    return this;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpConstant(this);
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.CONSTANT;
  }

  /**
   * The value is the second argument, and only when it is a PhpPsiElement.
   */
  @Override
  public @Nullable PhpPsiElement getValue() {
    final PsiElement[] parameters = getParameters();
    return parameters.length > 1 && (parameters[1] instanceof PhpPsiElement) ? (PhpPsiElement) parameters[1] : null;
  }

  @Override
  public @Nullable String getValuePresentation() {
    final PhpConstantStub stub = getGreenStub();
    if (stub != null) {
      return stub.getValuePresentation();
    }
    return ConstantImpl.getValuePresentationInternal(getValue());
  }

  /**
   * Only a third argument whose text is "true", in any letter case, makes the constant
   * case-insensitive. So define('X', 1, TRUE) gives false, while any other expression, even one
   * evaluating to true, gives true.
   */
  @Override
  public boolean isCaseSensitive() {
    final PhpConstantStub stub = getGreenStub();
    if (stub != null) {
      return stub.isCaseSensitive();
    }
    final PsiElement[] parameters = getParameters();
    if (parameters.length < 3) {
      return true;
    }
    if (parameters[2].getText().equalsIgnoreCase("true")) {
      return false;
    }
    return true;
  }

  /**
   * A define call always assigns its constant, so it always counts as a write.
   */
  public boolean isWriteAccess() {
    return true;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    // The doc comment is looked up for the enclosing statement, with the search ending at a group
    // statement.
    return PhpPsiUtil.getDocCommentFor(this, element -> (PhpPsiElement)PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF, GroupStatement.INSTANCEOF));
  }

  /**
   * Arguments are read from the FunctionReference that is the first child. Otherwise an empty
   * array is returned, which the name and value getters treat as "no arguments".
   */
  public PsiElement @NotNull [] getParameters() {
    final PsiElement firstChild = getFirstChild();
    if (firstChild instanceof FunctionReference) {
      return ((FunctionReference)firstChild).getParameters();
    }
    return PsiElement.EMPTY_ARRAY;
  }
}
