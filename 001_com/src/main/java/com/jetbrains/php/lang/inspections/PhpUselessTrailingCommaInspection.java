/*
 * Reports trailing commas in PHP function parameter lists, call argument lists and closure use
 * lists, but only when the project's language level supports a trailing comma in that kind of
 * list. The Visitor finds each trailing comma and works out whether its list spans several lines.
 * It passes the comma, the element just before the closing token and that multiline flag to a
 * callback. buildVisitor supplies a callback that calls registerTrailingCommaProblem, which
 * chooses between a line-break fix and a removal fix.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.TriConsumer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpUselessTrailingCommaInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, boolean isOnTheFly) {
    // Adapts the visitor's three-argument callback to registerTrailingCommaProblem, with the
    // holder captured.
    TriConsumer<? super PsiElement, ? super PsiElement, Boolean> consumer =
      (trailingComma, nextSibling, isMultiline) -> registerTrailingCommaProblem(holder, trailingComma, nextSibling, isMultiline);

    // All three one-line allowances are false, so single-line trailing commas are not exempted for
    // any list kind and reach registerTrailingCommaProblem.
    return new Visitor(consumer,
                       false,
                       false,
                       false);
  }

  private static void registerTrailingCommaProblem(@NotNull ProblemsHolder holder,
                                                   @NotNull PsiElement trailingComma,
                                                   @Nullable PsiElement nextSibling,
                                                   boolean isMultiline) {
    // When the element before the closing token is whitespace containing a line break, the comma
    // already ends its line, as in f($a,\n), so nothing is reported.
    if (nextSibling instanceof PsiWhiteSpace && StringUtil.containsLineBreak(nextSibling.getText())) {
      return;
    }

    // A multiline list whose comma shares a line with the closing token, as in f(\n  $a,), gets
    // the fix that inserts a line break after the comma.
    if (isMultiline) {
      holder.registerProblem(trailingComma,
                             PhpBundle.message("inspection.php.useless.trailing.comma.inspection.desc"),
                             AddLineBreakAfterTrailingCommaQuickFix.INSTANCE);
    }
    else {
      // A single-line list is shown greyed out like unused code and offered removal of the comma.
      holder.registerProblem(trailingComma,
                             PhpBundle.message("inspection.php.useless.trailing.comma.inspection.desc"),
                             ProblemHighlightType.LIKE_UNUSED_SYMBOL,
                             RemoveTrailingCommaQuickFix.INSTANCE);
    }
  }

  // Returns the sibling right before the next element that is neither a comment nor whitespace
  public static @Nullable PsiElement getWhiteSpace(@NotNull PsiElement element) {
    // For a parameter list the first such sibling is the element named paren, so the result is
    // whatever sits just before it: whitespace, a comment, or the starting element itself when
    // nothing lies between.
    PsiElement paren = PhpPsiUtil.getNextSiblingByCondition(element, e -> !(e instanceof PsiComment) && !(e instanceof PsiWhiteSpace));
    if (paren == null) return null;

    return paren.getPrevSibling();
  }

  /**
   * A declaration's list needs the parameter-list feature and a call's list needs the
   * function-call feature; a list under any other parent is never treated as supporting a trailing
   * comma.
   */
  private static boolean isSupportTrailingComma(@NotNull ParameterList list) {
    PsiElement parent = list.getParent();
    Project project = list.getProject();
    if (parent instanceof Function) {
      if (PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST.isSupported(project)) {
        return true;
      }
    }
    else if (parent instanceof FunctionReference) {
      if (PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL.isSupported(project)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Stateless shared instance; the fix deletes the element the problem was registered on, which is
   * the comma itself.
   */
  public static class RemoveTrailingCommaQuickFix extends PsiUpdateModCommandQuickFix {
    public static final RemoveTrailingCommaQuickFix INSTANCE = new RemoveTrailingCommaQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.php.remove.useless.trailing.comma");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      element.delete();
    }
  }

  /**
   * The three flags exempt single-line lists of one kind each; multiline lists are never exempted.
   * The flags are unboxed in boolean expressions, so they must not be null.
   */
  public static class Visitor extends PhpElementVisitor {
    private final TriConsumer<? super PsiElement, ? super PsiElement, ? super Boolean> problemConsumer;
    private final Boolean isTrailingCommaAllowedInOneLineParameterList;
    private final Boolean isTrailingCommaAllowedInOneLineFunctionCall;
    private final Boolean isTrailingCommaAllowedInOneLineUseList;

    public Visitor(TriConsumer<? super PsiElement, ? super PsiElement, ? super Boolean> problemConsumer,
                   Boolean isTrailingCommaAllowedInOneLineParameterList,
                   Boolean isTrailingCommaAllowedInOneLineFunctionCall,
                   Boolean isTrailingCommaAllowedInOneLineUseList) {
      this.problemConsumer = problemConsumer;
      this.isTrailingCommaAllowedInOneLineParameterList = isTrailingCommaAllowedInOneLineParameterList;
      this.isTrailingCommaAllowedInOneLineFunctionCall = isTrailingCommaAllowedInOneLineFunctionCall;
      this.isTrailingCommaAllowedInOneLineUseList = isTrailingCommaAllowedInOneLineUseList;
    }

    @Override
    public void visitPhpParameterList(ParameterList list) {
      // Any parent that is not a Function is treated as a call argument list, although
      // isSupportTrailingComma below rejects parents other than FunctionReference.
      boolean isTrailingCommaAllowedInOneLine = list.getParent() instanceof Function
                                                ? isTrailingCommaAllowedInOneLineParameterList
                                                : isTrailingCommaAllowedInOneLineFunctionCall
        ;

      // The cast requires every ParameterList seen here to be a ParameterListImpl.
      boolean hasTrailingComma = ((ParameterListImpl)list).hasTrailingComma();

      if (!hasTrailingComma || !isSupportTrailingComma(list)) return;

      // With a trailing comma present, the list's last child is that comma.
      PsiElement trailingComma = list.getLastChild();
      PsiElement nextSibling = getWhiteSpace(list);

      // Only the list's own text is checked, so a line break lying between the last comma and the
      // closing parenthesis does not make the list multiline.
      boolean isMultilineParameterList = StringUtil.containsLineBreak(list.getText());

      if (!isMultilineParameterList && isTrailingCommaAllowedInOneLine) return;

      problemConsumer.accept(trailingComma, nextSibling, isMultilineParameterList);

      // This call is reached only after a problem was passed on; each early return above skips it.
      super.visitPhpParameterList(list);
    }

    @Override
    public void visitPhpFunction(Function function) {
      // The superclass visit runs first so that the early returns below cannot skip it.
      super.visitPhpFunction(function);

      // Only closures are checked, and only when the use-list trailing comma feature is supported.
      if (!function.isClosure() || !PhpLanguageFeature.TRAILING_COMMA_IN_CLOSURE_USE_LIST.isSupported(function.getProject())) return;

      PhpUseList useList = PsiTreeUtil.getChildOfType(function, PhpUseList.class);
      if (useList == null) return;

      PsiElement trailingComma = PhpUseListImpl.getTrailingComma(useList);
      if (trailingComma == null) return;

      boolean isMultilineUseList = isMultilineUseList(useList, trailingComma);
      if (!isMultilineUseList && isTrailingCommaAllowedInOneLineUseList) return;


      // Here the lookup starts from the comma itself, not from the list, to find what precedes the
      // closing parenthesis.
      PsiElement nextSibling = getWhiteSpace(trailingComma);

      problemConsumer.accept(trailingComma, nextSibling, isMultilineUseList);
    }

    /**
     * Returns true when any element starting after the opening parenthesis and before the comma
     * contains a line break, or when a comment after the comma is followed by whitespace with a
     * line break. For example, use ($a,\n $b,) and use ($a, $b, // c\n) both give true. Returns
     * false when the use list has no opening parenthesis.
     */
    private static boolean isMultilineUseList(@NotNull PhpUseList useList, @NotNull PsiElement trailingComma) {
      PsiElement brackets = PhpPsiUtil.getChildOfType(useList, PhpTokenTypes.chLPAREN);
      if (brackets == null) return false;

      // A Ref holds the result because the lambda cannot assign a local variable.
      Ref<Boolean> result = new Ref<>(false);
      PsiTreeUtil.processElements(useList, e -> {
        if (e.getTextOffset() > brackets.getTextOffset() &&
            e.getTextOffset() < trailingComma.getTextOffset() &&
            StringUtil.containsLineBreak(e.getText())) {
          result.set(true);
          // Returning false stops processElements at the first match.
          return false;
        }

        if (e.getTextOffset() > trailingComma.getTextOffset() &&
            PhpPsiUtil.isOfType(e, PhpTokenTypes.COMMENTS)) {
          PsiElement whiteSpace = e.getNextSibling();
          if (whiteSpace instanceof PsiWhiteSpace && StringUtil.containsLineBreak(whiteSpace.getText())) {
            result.set(true);
            return false;
          }
        }

        return true;
      });

      return result.get();
    }
  }

  /**
   * Stateless shared instance; inserts a new-line element into the comma's parent directly after
   * the comma, and does nothing when the comma has no parent.
   */
  public static class AddLineBreakAfterTrailingCommaQuickFix extends PsiUpdateModCommandQuickFix {
    public static final AddLineBreakAfterTrailingCommaQuickFix INSTANCE = new AddLineBreakAfterTrailingCommaQuickFix();

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("inspection.php.add.line.break.after.trailing.comma");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      if (element.getParent() == null) {
        return;
      }
      element.getParent().addAfter(PhpPsiElementFactory.createNewLine(element.getProject()), element);
    }
  }
}
