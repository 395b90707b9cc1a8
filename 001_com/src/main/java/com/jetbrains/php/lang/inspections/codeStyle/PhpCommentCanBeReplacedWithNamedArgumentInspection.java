package com.jetbrains.php.lang.inspections.codeStyle;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpArgumentWithoutNamedIdentifierInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpCommentCanBeReplacedWithNamedArgumentInspection extends PhpInspection {
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Named arguments need PHP 8.0, so the check is off below that level.
    return PhpLanguageLevel.PHP800;
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitComment(@NotNull final PsiComment comment) {
        String parameterName = getParameterNameFromComment(comment);
        if (parameterName == null) {
          return;
        }
        PsiElement argument = PhpPsiUtil.getNextSiblingIgnoreWhitespace(comment, true);
        // A comment right before the first argument is followed by the whole argument list rather
        // than the argument, so the first parameter is taken instead.
        if (argument instanceof ParameterList) {
          argument = ((ParameterList)argument).getParameter(0);
        }
        if (!(argument instanceof PhpExpression expression)) {
          return;
        }
        List<Parameter> parameters = resolveMappedParameters(expression);
        // Each resolved candidate must map to a non-variadic parameter with that name; a null
        // entry means some candidate has no matching parameter, and then nothing is reported.
        if (!parameters.isEmpty() &&
            ContainerUtil.all(parameters, p -> p != null && !p.isVariadic() && PhpLangUtil.equalsParameterNames(parameterName, p.getName()))) {
          holder.registerProblem(comment, PhpBundle.message("inspection.message.can.be.replaced.with.named.argument"),
                                 PhpReplaceCommentWithNamedArgumentQuickFix.INSTANCE);
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // PhpDoc comments are routed to the same check as plain comments.
        if (element instanceof PhpDocComment) {
          visitComment((PhpDocComment)element);
        }
      }
    };
  }

  private static List<@Nullable Parameter> resolveMappedParameters(PhpExpression argument) {
    // An argument that already has a name identifier is skipped.
    if (ParameterListImpl.getNameIdentifier(argument) != null) {
      return Collections.emptyList();
    }
    // The search stops at the enclosing statement, so an argument outside any call yields an empty
    // list.
    FunctionReference functionCall = PhpPsiUtil.getParentByCondition(argument, FunctionReference.class::isInstance, Statement.INSTANCEOF);
    if (functionCall == null) {
      return Collections.emptyList();
    }
    List<PsiElement> arguments = Arrays.asList(functionCall.getParameters());
    int index = arguments.indexOf(argument);
    // Only the last positional argument qualifies, since PHP forbids positional arguments after
    // named ones; naming an earlier argument would make the call invalid.
    if (index >= 0 && PhpArgumentWithoutNamedIdentifierInspection.getIndexOfLastPositionalArgument(arguments) == index) {
      return ContainerUtil.map(functionCall.multiResolveStrict(Function.class),
                               f -> PhpParamsInspection.getMappedParam(arguments, Arrays.asList(f.getParameters()), index));
    }
    return Collections.emptyList();
  }

  private static String getParameterNameFromComment(PsiComment comment) {
    if (PhpPsiUtil.isOfType(comment, PhpTokenTypes.C_STYLE_COMMENT)) {
      return StringUtil.trimStart(StringUtil.trim(StringUtil.trimEnd(StringUtil.trimStart(comment.getText(), "/*"), "*/")), "$");
    }
    else if (comment instanceof PhpDocComment) {
      PsiElement firstChild = comment.getFirstChild();
      PsiElement element = PhpPsiUtil.getNextSiblingIgnoreWhitespace(firstChild, true);
      if (element != null && PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true) == comment.getLastChild()) {
        return StringUtil.trimStart(element.getText(), "$");
      }
    }
    return null;
  }

  private static class PhpReplaceCommentWithNamedArgumentQuickFix extends PsiUpdateModCommandQuickFix {
    /**
     * The fix keeps no state, so one shared instance serves every problem.
     */
    static final LocalQuickFix INSTANCE = new PhpReplaceCommentWithNamedArgumentQuickFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.named.argument");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The argument is located from the comment before the comment is deleted, because the lookup
      // starts from the comment's position.
      PsiElement argument = PhpPsiUtil.getNextSiblingIgnoreWhitespace(element, true);
      if (argument instanceof ParameterList parameterList) {
        argument = parameterList.getParameter(0);
      }
      if (argument == null) {
        return;
      }
      // Adding the name is left to the named-argument inspection's helper; the comment is deleted
      // only afterwards, once it is no longer needed for the lookup.
      PhpArgumentWithoutNamedIdentifierInspection.doAddNamedArguments(project, argument);
      element.delete();
    }
  }
}
