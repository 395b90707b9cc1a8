/*
 * Decides where PHP live templates may expand. The public isInContext(file, offset) first checks
 * that the language at the offset is PHP. It then picks the PSI leaf at that offset, or the leaf
 * just before it when the offset falls on whitespace, and passes it to each nested subclass's
 * element test. The subclasses build their contexts from private static ancestor-walking
 * predicates: any PHP code, strings, comments, expressions, statement starts, method bodies,
 * class, interface or trait bodies, and the spot right after the opening tag.
 */
package com.jetbrains.php.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpFileSyntaxHighlighter;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpTemplateContextType extends TemplateContextType {
  protected PhpTemplateContextType(@NotNull @Nls String presentableName) {
    super(presentableName);
  }

  @Override
  public boolean isInContext(@NotNull final PsiFile file, final int offset) {
    if (PsiUtilCore.getLanguageAtOffset(file, offset).isKindOf(PhpLanguage.INSTANCE)) {
      PsiElement element = file.findElementAt(offset);
      // A caret just after a token usually sits on whitespace, so the token one character back is
      // tested instead. For example, offset 7 on whitespace uses the leaf at 6. At offset 0 there
      // is no previous character, so the whitespace leaf is kept.
      if (element instanceof PsiWhiteSpace && offset > 0) {
        element = file.findElementAt(offset - 1);
      }
      // findElementAt yields null past the end of the file, which counts as out of context.
      return element != null && isInContext(element);
    }

    return false;
  }

  /**
   * Receives a non-null leaf from the method above; subclasses decide by walking its ancestors.
   */
  protected abstract boolean isInContext(@NotNull PsiElement element);

  @Override
  public @NotNull SyntaxHighlighter createHighlighter() {
    return new PhpFileSyntaxHighlighter(new PhpCodeFragmentLexer(true, null));
  }

  /**
   * No stop condition, so a string literal at any depth above the element matches.
   */
  private static boolean isStringLiteral(@NotNull PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class) != null;
  }

  private static boolean isComment(@NotNull PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, false, PhpPsiUtil.PSI_COMMENT_INSTANCEOF) != null;
  }

  private static boolean isFunctionParameter(@NotNull PsiElement element) {
    // Two steps: find an enclosing Parameter without crossing a statement, then require a Function
    // above that parameter, again before any statement.
    final PsiElement parameter = PhpPsiUtil.getParentByCondition(element, Parameter.INSTANCEOF, Statement.INSTANCEOF);
    return PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static boolean isFieldReference(@NotNull PsiElement element) {
    // Stopping at Statement limits the search to the element's own statement. A field reference in
    // an outer statement does not count.
    return PhpPsiUtil.getParentByCondition(element, FieldReference.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static boolean isExpression(@NotNull PsiElement element) {
    // Only an expression inside the same statement counts; the search stops at the statement
    // boundary.
    return PhpPsiUtil.getParentByCondition(element, PhpExpression.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static boolean isInsideMethod(@NotNull PsiElement element) {
    // The walk ends at the nearest PhpClass, so only a Method found below that class counts.
    return PhpPsiUtil.getParentByCondition(element, p -> p instanceof Method, PhpClass.INSTANCEOF) != null;
  }

  private static boolean isStatement(@NotNull PsiElement element) {
    // The statement search is cut off at group statements and named elements, so a statement
    // outside the nearest block or declaration is not used.
    final PsiElement statement = PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF, Conditions.or(GroupStatement.INSTANCEOF, PhpNamedElement.INSTANCEOF));
    // The element must be the first token of its statement. In "echo $x;" the leaf "echo" passes
    // but "$x" fails, since the starts differ.
    return statement != null && statement.getTextRange().getStartOffset() == element.getTextRange().getStartOffset();
  }

  public static final class PhpCodeTemplateContextType extends PhpTemplateContextType {
    @NlsSafe private static final String PHP = "PHP";

    private PhpCodeTemplateContextType() {
      // The literal name is used as is instead of a bundle message.
      super(PHP); // do not translate
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // Any position that passed the PHP language check qualifies.
      return true;
    }
  }

  public static final class PhpStringLiteralTemplateContextType extends PhpTemplateContextType {
    private PhpStringLiteralTemplateContextType() {
      super(PhpBundle.message("live.template.name.string.literal"));
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      return isStringLiteral(element);
    }
  }

  public static final class PhpCommentTemplateContextType extends PhpTemplateContextType {
    private PhpCommentTemplateContextType() {
      super(PhpBundle.message("live.template.name.comment"));
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      return isComment(element);
    }
  }

  public abstract static class PhpExpressionTemplateContextTypeBase extends PhpTemplateContextType {
    protected PhpExpressionTemplateContextTypeBase(@Nls @NotNull String presentableName) {
      super(presentableName);
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // The element must be inside an expression, but not inside a declaration's parameter, a
      // field reference, a string or a comment.
      return !isFunctionParameter(element) && !isFieldReference(element) && !isStringLiteral(element) && !isComment(element) &&
             isExpression(element);
    }
  }

  public static final class PhpExpressionTemplateContextType extends PhpExpressionTemplateContextTypeBase {
    private PhpExpressionTemplateContextType() {
      super(PhpBundle.message("live.template.name.expression"));
    }
  }

  public static final class PhpExpressionInsideMethodTemplateContextType extends PhpExpressionTemplateContextTypeBase {
    private PhpExpressionInsideMethodTemplateContextType() {
      super(PhpBundle.message("live.template.name.method.expression"));
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // Narrows the expression context to expressions nested in a class method.
      return super.isInContext(element) && isInsideMethod(element);
    }
  }

  public static final class PhpStatementTemplateContextType extends PhpStatementTemplateContextTypeBase {
    private PhpStatementTemplateContextType() {
      super(PhpBundle.message("live.template.name.statement"));
    }
  }

  public abstract static class PhpStatementTemplateContextTypeBase extends PhpTemplateContextType {
    protected PhpStatementTemplateContextTypeBase(@Nls String presentableName) {
      super(presentableName);
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // Strings and comments are excluded first, so a statement start inside them never matches.
      return !isStringLiteral(element) && !isComment(element) && isStatement(element);
    }
  }

  public static final class PhpStatementInsideMethodTemplateContextType extends PhpStatementTemplateContextTypeBase {
    private PhpStatementInsideMethodTemplateContextType() {
      super(PhpBundle.message("live.template.name.method.statement"));
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // The same statement-start rule, limited to code under a method of a class.
      return super.isInContext(element) && isInsideMethod(element);
    }
  }

  abstract private static class PhpClassMemberTemplateContextTypeBase extends PhpTemplateContextType {
    protected PhpClassMemberTemplateContextTypeBase(@Nls @NotNull String presentableName) {
      super(presentableName);
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // Only leaves whose direct parent is the class qualify, meaning positions between members
      // rather than inside one.
      PsiElement parent = element.getParent();
      if (parent instanceof PhpClass) {
        PsiElement lbrace = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.chLBRACE);
        // A missing brace, or a brace after the element, means the element is in the class header,
        // as in "class Foo |", so it is rejected.
        if (lbrace == null || lbrace.getTextOffset() > element.getTextOffset()) {
          return false;
        }

        // The class kind (plain class, interface or trait) is left to the concrete subclass.
        return isInContext((PhpClass)parent);
      }
      return false;
    }

    abstract protected boolean isInContext(@NotNull PhpClass phpClass);
  }

  final static class PhpClassMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    private PhpClassMemberTemplateContextType() {
      super(PhpBundle.message("live.template.class.member"));
    }

    @Override
    protected boolean isInContext(@NotNull PhpClass phpClass) {
      // Interfaces and traits are excluded here because the next two types cover them.
      return !phpClass.isInterface() && !phpClass.isTrait();
    }
  }

  final static class PhpInterfaceMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    private PhpInterfaceMemberTemplateContextType() {
      super(PhpBundle.message("live.template.interface.member"));
    }

    @Override
    protected boolean isInContext(@NotNull PhpClass phpClass) {
      return phpClass.isInterface();
    }
  }

  final static class PhpTraitMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    private PhpTraitMemberTemplateContextType() {
      super(PhpBundle.message("live.template.trait.member"));
    }

    @Override
    protected boolean isInContext(@NotNull PhpClass phpClass) {
      return phpClass.isTrait();
    }
  }

  final static class PhpEmptyFileContextType extends PhpTemplateContextType {
    private PhpEmptyFileContextType() {
      super("live.template.name.file.statement");
    }

    @Override
    protected boolean isInContext(@NotNull PsiElement element) {
      // Without both a parent and a grandparent the element is too close to the file root, so it
      // is rejected.
      final PsiElement parent = element.getParent();
      if (parent == null) return false;

      final PsiElement parent2 = parent.getParent();
      if (parent2 == null) return false;

      // the element's grandparent must directly follow the PHP opening tag
      PsiElement prevElement = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(parent2, true);
      // If the nearest non-whitespace sibling before the grandparent is anything other than the
      // opening tag, the check fails.
      return PhpPsiUtil.isOfType(prevElement, PhpTokenTypes.PHP_OPENING_TAG);
    }
  }
}
