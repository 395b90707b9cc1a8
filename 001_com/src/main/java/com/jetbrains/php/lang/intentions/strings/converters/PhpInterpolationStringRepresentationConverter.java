/*
 * Converts between an interpolating PHP string and a list of parts, and builds such a string from
 * parts. getStringParts walks the literal's direct children in order, turning text chunks and each
 * interpolated variable or expression into a part; several parts are built lazily by lambdas that
 * capture the project. createExpression computes each part's content and joins them, quoting the
 * result with single quotes only when every part is a single-quoted string literal.
 */
package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.modcommand.ActionContext;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.intentions.PhpReplaceQuotesIntention;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.List;

import one.util.streamex.MoreCollectors;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpolationStringRepresentationConverter implements PhpStringRepresentationConverter<StringLiteralExpression> {
  /**
   * Shared instance; the class keeps no state.
   */
  public static final PhpInterpolationStringRepresentationConverter INSTANCE = new PhpInterpolationStringRepresentationConverter();

  @Override
  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull StringLiteralExpression string, @NotNull ActionContext context) {
    return getStringParts(string);
  }

  public @NotNull List<PhpStringPartDescriptor> getStringParts(@NotNull StringLiteralExpression string) {
    List<PhpStringPartDescriptor> result = new SmartList<>();
    PsiElement child = string.getFirstChild();
    boolean singleQuote = string.isSingleQuote();
    while (child != null) {
      Project project = string.getProject();
      // Text chunks become literal parts that carry the chunk's source text and the string's quote
      // kind.
      if (PhpPsiUtil.isOfType(child, PhpTokenTypes.STRING_LITERAL, PhpTokenTypes.HEREDOC_CONTENTS)) {
        String childText = child.getText();
        result.add(new PhpStringLiteralLazyStringPartDescriptor(project, childText, singleQuote));
      }
      else if (child instanceof Variable) {
        PhpPsiElement innerExpression = ((Variable)child).getFirstPsiChild();
        if (innerExpression != null) {
          //${...} interpolation
          if (PhpPsiUtil.isOfType(child.getFirstChild(), PhpTokenTypes.DOLLAR_LBRACE) && innerExpression instanceof ArrayAccessExpression) {
            result.add(new PhpLazyStringPartDescriptor(() -> PhpPsiElementFactory.createPhpPsiFromText(project, ArrayAccessExpression.class,
                                                                                                       "$" + innerExpression.getText()),
                                                       ArrayAccessExpression.class,
                                                       PhpElementTypes.ARRAY_ACCESS_EXPRESSION));
          }
          else {
            result.add(new PhpStringPartDescriptorImpl(innerExpression));
          }
        }
        else {
          // A plain `$name` becomes a variable of that name, created only when the supplier is
          // called.
          String name = ((Variable)child).getName();
          result.add(new PhpLazyStringPartDescriptor(() -> PhpPsiElementFactory.createVariable(project, name, true),
                                                     Variable.class, PhpStubElementTypes.VARIABLE));
        }
      }
      // Children of any other kind add no part.
      child = child.getNextSibling();
    }
    return result;
  }

  @Override
  public boolean isAvailable(@NotNull StringLiteralExpression string, @NotNull ActionContext context) {
    // Single-quoted strings do not interpolate, and without a Variable child there is nothing to
    // split.
    return !string.isSingleQuote() && PhpPsiUtil.getChildByCondition(string, Variable.INSTANCEOF) != null;
  }

  @Override
  public @NotNull StringLiteralExpression createExpression(@NotNull Project project, @NotNull List<PsiElement> parts) {
    boolean useSingleQuote = allLiteralsAreSingleQuoted(parts);
    return PhpPsiElementFactory.createStringLiteralExpression(project, createExpressionContent(parts, useSingleQuote), useSingleQuote);
  }

  public static @NotNull String createExpressionContent(@NotNull List<? extends PsiElement> parts) {
    return createExpressionContent(parts, allLiteralsAreSingleQuoted(parts));
  }

  private static @NotNull String createExpressionContent(@NotNull List<? extends PsiElement> parts, boolean useSingleQuote) {
    return StreamEx.of(parts).map(e -> getContentForInterpolation(e, useSingleQuote)).joining();
  }

  public static boolean allLiteralsAreSingleQuoted(@NotNull List<? extends PsiElement> parts) {
    // True only when every part is a StringLiteralExpression and all are single-quoted: mixed
    // quote kinds give two distinct values, for which onlyOne yields an empty result and so false,
    // and an empty list also ends in false.
    if (!ContainerUtil.and(parts, StringLiteralExpression.class::isInstance)) {
      return false;
    }
    return StreamEx.of(parts)
      .select(StringLiteralExpression.class)
      .map(StringLiteralExpression::isSingleQuote)
      .distinct()
      .collect(MoreCollectors.onlyOne())
      .orElse(false);
  }

  @Override
  public @Nullable StringLiteralExpression getTargetElement(@NotNull PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, false, StringLiteralExpression.class);
  }

  private static @NotNull String getContentForInterpolation(@NotNull PsiElement e, boolean useSingleQuote) {
    if (e instanceof StringLiteralExpression) {
      // Text such as `$x` is plain in single quotes but would interpolate in double quotes, so the
      // contents come from a copy converted to double quotes.
      if (!useSingleQuote && ((StringLiteralExpression)e).isSingleQuote()) {
        return PhpReplaceQuotesIntention.createLiteralWithChangedQuotes((StringLiteralExpression)e).getContents();
      }
      return ((StringLiteralExpression)e).getContents();
    }
    // Numbers go in as bare text: part `42` adds `42`.
    if (PhpPsiUtil.isOfType(e, PhpElementTypes.NUMBER)) {
      return PhpPsiUtil.getLiteralText(e);
    }
    // Anything else uses braced syntax, so `$a->b` becomes `{$a->b}` and stays one expression
    // inside the string.
    return String.format("{%s}", e.getText());
  }
}
