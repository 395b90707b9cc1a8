/*
 * Recognises PHP class_alias calls and reads the original class FQN from the first argument and
 * the alias FQN from the second. extractFqn accepts either a string literal, normalised to a
 * leading-backslash FQN, or a Name::class constant. For renaming, getNameNode finds the string
 * body of the alias argument, and setName swaps it for a new literal in the same quote style.
 */
package com.jetbrains.php.lang.classAlias;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.parsing.expressions.StaticScalar;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.impl.PhpDefineImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpClassAliasProviderImpl implements PhpClassAliasProvider {

  public int getVersion() {
    return 0;
  }

  public CharSequence getSearchString() {
    // The same function name that isClassAliasDeclaration matches exactly.
    return "class_alias";
  }

  @Override
  public boolean isClassAliasDeclaration(@NotNull FunctionReference reference) {
    PsiElement[] parameters = reference.getParameters();
    // Two or three arguments are accepted; a third argument is never inspected.
    if (parameters.length != 2 && parameters.length != 3) {
      return false;
    }
    if (!"class_alias".equals(reference.getName())) {
      return false;
    }
    //noinspection ConstantConditions
    if (extractFqn(parameters[0]) == null || extractFqn(parameters[1]) == null) {
      return false;
    }
    return true;
  }

  public @Nullable String getAliasFqn(@NotNull FunctionReference reference) {
    PsiElement parameter = reference.getParameter(1);
    // Callers must first pass isClassAliasDeclaration, which guarantees that this argument exists.
    assert parameter != null;
    return extractFqn(parameter);
  }

  public @Nullable String getOriginalFqn(@NotNull FunctionReference reference) {
    PsiElement parameter = reference.getParameter(0);
    assert parameter != null;
    return extractFqn(parameter);
  }

  public static @Nullable String extractFqn(@NotNull PsiElement parameter) {
    if (parameter instanceof StringLiteralExpression) {
      PsiElement stringBody = PhpPsiUtil.getChildOfType(parameter, StaticScalar.STRING_BODY);
      if (stringBody != null) {
        String fqn = stringBody.getText();
        // Trace: source 'App\\Foo' has body App\\Foo; the double backslash collapses to one,
        // giving App\Foo, and toFQN then makes it \App\Foo.
        fqn = StringUtil.unquoteString(fqn);
        fqn = StringUtil.trimStart(fqn, "PS_UNRESERVE_PREFIX_");
        fqn = StringUtil.replace(fqn, "\\\\", "\\");
        fqn = PhpLangUtil.toFQN(fqn);
        return fqn;
      }
    }
    else if (parameter instanceof ClassConstantReference classConstantReference &&
             "class".equalsIgnoreCase(classConstantReference.getName())) {
      PhpExpression classRef = classConstantReference.getClassReference();
      if (classRef instanceof ClassReference classReference) {
        // Only a plain class reference qualifier is used; any other qualifier falls through to
        // null.
        return classReference.getFQN();
      }
    }
    return null;
  }

  @Override
  public @Nullable ASTNode getNameNode(@NotNull FunctionReference reference) {
    PsiElement parameter = reference.getParameter(1);
    if (parameter != null) {
      List<PsiElement> operands = PhpDefineImpl.collectOperands(parameter);
      PsiElement lastOperand = ContainerUtil.getLastItem(operands);
      if (lastOperand != null) {
        // The name node is the string body of the last operand collected from the alias argument;
        // it is null when that operand has no string body.
        return lastOperand.getNode().findChildByType(StaticScalar.STRING_BODY);
      }
    }
    return null;
  }

  @Override
  public void setName(@NotNull ASTNode nameNode, @NotNull String newName, @NotNull Project project) {
    // The original quote style is kept; anything not single-quoted is rebuilt with double quotes,
    // and newName is inserted without escaping.
    char quote = PhpPsiUtil.isOfType(nameNode, PhpTokenTypes.STRING_LITERAL_SINGLE_QUOTE)? '\'' : '\"';
    PsiElement stringLiteral = PhpPsiElementFactory.createFromText(project, nameNode.getElementType(), quote + newName + quote);
    // The swap is done on the AST, in the parent of the old name node.
    nameNode.getTreeParent().replaceChild(nameNode, stringLiteral.getNode());
  }
}
