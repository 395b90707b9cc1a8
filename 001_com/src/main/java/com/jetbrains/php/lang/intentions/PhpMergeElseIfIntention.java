/*
 * Turns an else whose body is only an if into elseif branches, so `else { if ($a) {A} else {B} }`
 * becomes `elseif ($a) {A} else {B}`. getPresentation and invoke find the target the same way: the
 * enclosing Else, then the single inner if through getInnerOnlyIf. invoke rebuilds the inner if as
 * branches by parsing a dummy if. It then copies comments from the else body into the first new
 * branch. Finally it inserts the branches before the else and deletes the else.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpMergeElseIfIntention extends PsiUpdateModCommandAction<PsiElement> {
  public PhpMergeElseIfIntention() {
    super(PsiElement.class);
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    Else anElse = PhpPsiUtil.getParentOfClass(element, Else.class);
    if (anElse == null) return null;
    If anIf = PhpMergeNestedConditionIntention.getInnerOnlyIf(anElse.getStatement());
    if (anIf != null) {
      // The intention is offered only when the caret token is a direct child of the else or the
      // inner if, such as its keyword, not somewhere deep inside a condition or body.
      if (element.getParent() == anElse || element.getParent() == anIf) {
        return Presentation.of(getFamilyName());
      }
    }
    return null;
  }
  
  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    Else anElse = PhpPsiUtil.getParentOfClass(element, Else.class);
    if (anElse == null) return;
    If innerIf = PhpMergeNestedConditionIntention.getInnerOnlyIf(anElse.getStatement());
    if (innerIf == null) return;

    Pair<ElseIf, PsiElement> createElseIfAnchors = createElseIfAnchors(innerIf);
    // Comments sitting directly in the else's body are not part of the inner if's text, so they
    // are collected from the original before it is deleted and moved into the first new branch.
    addCommentsToBody(createElseIfAnchors.first, getComments(anElse));
    replaceElseWithElseIfBranches(anElse, createElseIfAnchors);
  }

  private static final PsiComment[] EMPTY_COMMENTS = new PsiComment[0];

  private static @NotNull PsiComment @NotNull [] getComments(Else anElse) {
    PhpPsiElement statement = anElse.getStatement();
    // With braces the comments are read from the group statement, otherwise from the else node.
    // getChildrenOfType may return null when there are none, hence the empty-array fallback.
    return ObjectUtils.notNull(PsiTreeUtil.getChildrenOfType(statement instanceof GroupStatement ? statement : anElse, PsiComment.class), EMPTY_COMMENTS);
  }

  private static void replaceElseWithElseIfBranches(Else anElse, Pair<ElseIf, PsiElement> createdBranchesAnchors) {
    // First and last anchors are the same object only when the inner if had no elseif or else,
    // which leaves a single elseif to add. Otherwise the whole sibling range, including the
    // whitespace between branches, is copied.
    if (createdBranchesAnchors.first == createdBranchesAnchors.second) {
      anElse.getParent().addBefore(createdBranchesAnchors.first, anElse);
    } else {
      anElse.getParent().addRangeBefore(createdBranchesAnchors.first, createdBranchesAnchors.second, anElse);
    }
    // The else serves as the insertion anchor, so it is deleted only after the new branches are in
    // place.
    anElse.delete();
  }

  private static void addCommentsToBody(@NotNull ElseIf elseIf, @NotNull PsiComment @NotNull [] comments) {
    if (comments.length == 0) return;
    Statement statement = elseIf.getStatement();
    if (statement == null) return;
    PsiElement anchor = findAnchor(statement);
    PsiElement parent = anchor.getParent();
    // The first comment goes before the anchor, and each later one after the previous insertion,
    // so comments c1, c2 end up as c1 c2 anchor in their original order.
    anchor = parent.addBefore(comments[0], anchor);
    for (int i = 1; i < comments.length; i++) {
      anchor = parent.addAfter(comments[i], anchor);
    }
  }

  private static @NotNull PsiElement findAnchor(Statement statement) {
    PsiElement lastChild = statement.getLastChild();
    // For a braced body the comments go inside the braces, before the first statement, or before
    // the closing brace when the body is empty. A bare statement body takes them before the
    // statement itself.
    if (statement instanceof GroupStatement && PhpPsiUtil.isOfType(lastChild, PhpTokenTypes.chRBRACE)) {
      PsiElement firstStatement = ((GroupStatement)statement).statements().first();
      return firstStatement != null ? firstStatement : lastChild;
    }
    return statement;
  }

  private static @NotNull Pair<ElseIf, PsiElement> createElseIfAnchors(If anIf) {
    String textWithoutIfKeyword = PhpExtractConditionIntention.getTextAfterFirstChild(anIf);
    // The text after the inner `if` keyword, for example `($a) {A} else {B}`, is appended to a
    // dummy `if (true) {} elseif `. The inner if then parses as elseif branches, and
    // elseIfBranches[0] is never missing.
    If createdIf = PhpPsiElementFactory.createPhpPsiFromText(anIf.getProject(), If.class, "if (true) {} elseif " + textWithoutIfKeyword);
    ElseIf[] elseIfBranches = createdIf.getElseIfBranches();
    ElseIf firstAnchor = elseIfBranches[0];
    Statement lastAnchor = getLastBranch(createdIf, elseIfBranches);
    return Pair.create(firstAnchor, lastAnchor);
  }

  public static @NotNull Statement getLastBranch(If createdIf, ElseIf[] elseIfBranches) {
    // The last anchor is the parsed else branch if there is one, otherwise the last elseif, which
    // is never null here since the dummy text guarantees at least one.
    return ObjectUtils.notNull(createdIf.getElseBranch(), () -> Objects.requireNonNull(ArrayUtil.getLastElement(elseIfBranches)));
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return PhpBundle.message("merge.into.elseif");
  }
}
