/*
 * Reports PHPDoc comments and tags on fields and named functions that carry no description and
 * whose types are already covered by the native declarations. Whole comments are checked first,
 * and the per-tag @param and @return checks run only when getFunctionWithoutRedundantComment finds
 * that the enclosing comment was not already reported as a whole, so the same text is never
 * flagged twice. Every type comparison goes through isRedundantDocType. One quick fix deletes the
 * whole comment; the other deletes only the redundant tags, and then the comment itself if nothing
 * is left.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRedundantDocCommentInspection extends PhpInspection {
  private static final LocalQuickFix REMOVE_PHP_DOC_COMMENT_FIX = new RemovePhpDocCommentQuickFix();
  /**
   * Any child node whose type is outside this set counts as meaningful, so the
   * MEANINGFUL_DOC_TOKENS complement lets the checks below count how many children hold something
   * besides these tokens and whitespace.
   */
  private static final TokenSet NOT_MEANINGFUL_DOC_TOKENS = TokenSet.orSet(PhpDocUtil.ALLOWED_PHP_DOC_TOKENS, TokenSet.WHITE_SPACE);
  private static final TokenSet MEANINGFUL_DOC_TOKENS = TokenSet.andNot(TokenSet.ANY, NOT_MEANINGFUL_DOC_TOKENS);

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpField(Field field) {
        // Constants, @property entries and fields sharing one declaration list are skipped; the
        // quick fix takes the comment from the list's first Field child, which only matches the
        // reported field when the list declares a single field.
        if (field.isConstant() || field instanceof PhpDocProperty || PhpHierarchyChecksInspection.isGroupedDeclarations(field.getParentList())) {
          return;
        }

        PhpDocComment docComment = field.getDocComment();
        if (docComment != null && isRedundantPropertyDocComment(holder.getProject(), field, docComment)) {
          PsiElement nameIdentifier = field.getNameIdentifier();
          if (nameIdentifier == null) {
            return;
          }
          // The name range is relative to the field, so shifting it by the field's offset makes it
          // relative to the parent list. For example, a field at offset 20 in its list with a name
          // at 5..9 gives 25..29, and the highlight spans 0..29.
          TextRange nameRange = nameIdentifier.getTextRangeInParent().shiftRight(field.getTextRangeInParent().getStartOffset());
          // The problem sits on the parent list, which RemovePhpDocCommentQuickFix.getDocComment
          // recognises as a CLASS_FIELDS element.
          holder.registerProblem(field.getParent(),
                                 TextRange.create(0, nameRange.getEndOffset()),
                                 PhpBundle.message("inspection.redundant.phpdoc"),
                                 REMOVE_PHP_DOC_COMMENT_FIX);
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods go through exactly the same checks and highlighting as plain functions.
        visitPhpFunction(method);
      }

      @Override
      public void visitPhpFunction(Function function) {
        if (function.isClosure()) {
          return;
        }
        PhpDocComment docComment = function.getDocComment();
        if (docComment != null && isRedundantFunctionDocComment(holder.getProject(), function, docComment)) {
          // The highlight ends at the nearest non-whitespace sibling before the function's last
          // child, so that last child is left out of the range; with no such sibling nothing is
          // reported.
          PsiElement signatureLastChild = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(function.getLastChild(), true);
          if (signatureLastChild == null) return;

          TextRange highlightTextRange = TextRange.create(0, signatureLastChild.getTextRangeInParent().getEndOffset());

          holder.registerProblem(function,
                                 highlightTextRange,
                                 PhpBundle.message("inspection.redundant.phpdoc"),
                                 REMOVE_PHP_DOC_COMMENT_FIX);
        }
      }

      @Override
      public void visitPhpDocParamTag(PhpDocParamTag tag) {
        // This is null when the whole comment is redundant, since the comment-level problem
        // already covers this tag.
        Function function = getFunctionWithoutRedundantComment(tag);
        if (function == null) return;
        // The parameter is matched by identity of its own doc tag, so a tag bound to no parameter
        // is ignored here, unlike in getFunctionRedundantDocTags.
        Parameter parameter = ContainerUtil.find(function.getParameters(), p -> p.getDocTag() == tag);
        if (parameter == null) return;
        // Passed as allowAdditionalTags; it only matters when the tag names no declared parameter.
        boolean hasVariadic = ContainerUtil.exists(function.getParameters(), p -> p.isVariadic());

        if (isRedundantParamTag(tag, parameter, hasVariadic)) {
          holder.registerProblem(tag,
                                 PhpBundle.message("inspection.redundant.phpdoc.tag"),
                                 PhpDocSignatureInspection.RemovePhpDocTagQuickFix.REMOVE_PARAM_TAG);
        }
      }

      @Override
      public void visitPhpDocTag(PhpDocTag tag) {
        // Only @return tags are handled here, because @param tags arrive through
        // visitPhpDocParamTag.
        if (tag instanceof PhpDocReturnTag returnTag) {
          Function function = getFunctionWithoutRedundantComment(tag);
          if (function == null) {
            return;
          }

          if (isRedundantReturnTag(tag.getProject(), function, returnTag)) {
            holder.registerProblem(tag, PhpBundle.message("inspection.redundant.phpdoc.tag"),
                                   PhpDocSignatureInspection.RemovePhpDocTagQuickFix.REMOVE_RETURN_TAG);
          }
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        // This is editor-only: it adds an INFORMATION-level problem on the comment, offering bulk
        // tag removal whenever at least one tag is redundant.
        if (isOnTheFly && element instanceof PhpDocComment commentElement) {
          Function function = ObjectUtils.tryCast(commentElement.getOwner(), Function.class);
          if (function == null || getFunctionRedundantDocTags(function, commentElement).isEmpty()) return;

          holder.registerProblem(commentElement, PhpBundle
                                   .message("inspection.redundant.phpdoc.tag"),
                                 ProblemHighlightType.INFORMATION,
                                 RemoveAllRedundantTags.INSTANCE);
        }
      }
    };
  }

  /**
   * Returns the owning function only if the tag sits directly inside a doc comment owned by a
   * Function and that comment as a whole is not redundant.
   */
  private static @Nullable Function getFunctionWithoutRedundantComment(@NotNull PhpDocTag tag) {
    PhpDocComment docComment = ObjectUtils.tryCast(tag.getParent(), PhpDocComment.class);
    if (docComment == null) return null;
    Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
    if (function == null) return null;
    if (isRedundantFunctionDocComment(tag.getProject(), function, docComment)) return null;
    return function;
  }

  private static Collection<PhpDocTag> getFunctionRedundantDocTags(@NotNull Function function,
                                                                   @NotNull PhpDocComment docComment) {
    boolean hasVariadic = ContainerUtil.exists(function.getParameters(), p -> p.isVariadic());
    List<PhpDocParamTag> redundantParamTags = docComment.getParamTags().stream()
      .map(paramTag -> Pair.create(paramTag, function.getParameter(paramTag.getVarName())))
      .filter(tagAndParam -> isRedundantParamTag(tagAndParam.first, tagAndParam.second, hasVariadic))
      .map(it -> it.getFirst())
      .toList();
    List<PhpDocTag> redundantDocTags = new ArrayList<>(redundantParamTags);
    PhpDocReturnTag returnTag = docComment.getReturnTag();
    if (returnTag != null && isRedundantReturnTag(returnTag.getProject(), function, returnTag)) {
      redundantDocTags.add(returnTag);
    }

    return redundantDocTags;
  }

  private static boolean isRedundantParamTag(@NotNull PhpDocParamTag paramTag,
                                             @Nullable Parameter parameter,
                                             boolean allowAdditionalTags) {
    if (!StringUtil.isEmptyOrSpaces(paramTag.getTagValue())) return false;
    if (StringUtil.isEmptyOrSpaces(paramTag.getVarName())) return true;
    if (parameter == null) return !allowAdditionalTags;
    return paramTag.isVariadic() == parameter.isVariadic() && isRedundantDocType(paramTag.getProject(), parameter, paramTag);
  }

  public static boolean isRedundantPropertyDocComment(@NotNull Project project,
                                                      @NotNull Field field,
                                                      @NotNull PhpDocComment docComment) {
    ASTNode[] meaningfulNodes = docComment.getNode().getChildren(MEANINGFUL_DOC_TOKENS);
    if (meaningfulNodes.length == 0) return true;
    if (meaningfulNodes.length != 1) return false;

    return isRedundantPropertyDocTag(project, field, meaningfulNodes[0].getPsi());
  }

  public static boolean isRedundantFunctionDocComment(@NotNull Project project,
                                                      @NotNull Function function,
                                                      @NotNull PhpDocComment docComment) {
    ASTNode[] meaningfulTags = docComment.getNode().getChildren(MEANINGFUL_DOC_TOKENS);
    // An empty comment, or one holding only non-meaningful tokens, is redundant.
    if (meaningfulTags.length == 0) return true;

    final List<PhpDocParamTag> paramTags = docComment.getParamTags();
    final PhpDocReturnTag returnTag = docComment.getReturnTag();

    // Every meaningful child must be one of the @param tags or the @return tag. For example, two
    // params plus a return must give exactly three children; any extra text or other tag breaks
    // the count and keeps the comment.
    if (paramTags.size() + (returnTag == null ? 0 : 1) != meaningfulTags.length) return false;

    final Parameter[] parameters = function.getParameters();

    // A missing return tag counts as redundant, so a comment made only of redundant @param tags is
    // reported.
    return isRedundantParamTags(project, Arrays.asList(parameters), paramTags) &&
           isRedundantReturnTag(project, function, returnTag);
  }

  /**
   * The match is positional: tags must list the parameters in declaration order and in the same
   * number. For ($a, $b) documented as $b, $a the check fails, and a nameless tag also fails here.
   */
  private static boolean isRedundantParamTags(@NotNull Project project,
                                              @NotNull List<Parameter> declaredParams,
                                              @NotNull List<PhpDocParamTag> paramTags) {
    if (declaredParams.size() != paramTags.size()) return false;

    for (Pair<Parameter, PhpDocParamTag> pair : ContainerUtil.zip(declaredParams, paramTags)) {
      Parameter parameter = pair.first;
      PhpDocParamTag paramTag = pair.second;
      if (!StringUtil.isEmptyOrSpaces(paramTag.getTagValue())) return false;

      final String docTagParameterName = paramTag.getVarName();
      if (docTagParameterName == null) return false;
      if (!docTagParameterName.equals(parameter.getName())) return false;
      if (parameter.isVariadic() != paramTag.isVariadic()) return false;

      if (!isRedundantDocType(project, parameter, paramTag)) return false;
    }

    return true;
  }

  private static boolean isRedundantReturnTag(@NotNull Project project,
                                              @NotNull Function function,
                                              @Nullable PhpDocReturnTag returnTag) {
    if (returnTag == null) {
      // An absent tag gives no reason to keep the comment.
      return true;
    }
    if (!StringUtil.isEmptyOrSpaces(returnTag.getTagValue())) {
      return false;
    }

    final PhpReturnType functionReturnType = function.getTypeDeclaration();
    // Without a native return type the tag holds the only type information, so it is kept.
    if (functionReturnType == null) {
      return false;
    }
    return isRedundantDocType(project, functionReturnType, returnTag);
  }

  private static boolean isRedundantPropertyDocTag(@NotNull Project project,
                                                   @NotNull Field field,
                                                   @Nullable PsiElement tag) {
    PhpDocParamTag docTag = ObjectUtils.tryCast(tag, PhpDocParamTag.class);
    // Only a single @var or @type tag can make a property comment redundant.
    if (docTag == null || !isTagApplicableForElement(field, docTag)) return false;

    if (!StringUtil.isEmptyOrSpaces(docTag.getTagValue())) return false;

    final String docTagFieldName = docTag.getVarName();
    // An omitted name is accepted, so "@var int" above "int $x" can still be redundant; a
    // different name keeps it.
    if (StringUtil.isNotEmpty(docTagFieldName) && !docTagFieldName.equals(field.getName())) return false;

    return isRedundantDocType(project, field, docTag);
  }

  /**
   * Only fields can qualify; any other element gives false.
   */
  private static boolean isTagApplicableForElement(@NotNull PhpNamedElement element, @NotNull PhpDocParamTag docTag) {
    if (element instanceof Field) {
      String tagName = docTag.getName();
      return ("@var".equals(tagName) || "@type".equals(tagName));
    }
    return false;
  }

  /**
   * An empty doc type adds nothing, and an empty declared type means the doc type is the only type
   * information. Otherwise every globally resolved doc type must already be among the declared
   * ones: declared int|string with doc int is redundant, while doc int|float keeps the tag because
   * of float. The special-type check from PhpDocSignatureIsNotCompleteInspection can still keep
   * it.
   */
  static public boolean isRedundantDocType(@NotNull Project project,
                                           @NotNull PhpTypedElement typeDeclaration,
                                           @NotNull PhpDocTag docTag) {
    final PhpType docType = docTag.getType();
    if (docType.isEmpty()) {
      return true;
    }

    final PhpType declaredType = typeDeclaration.getDeclaredType();
    if (declaredType.isEmpty()) return false;
    return declaredType.global(project).getTypes().containsAll(docType.global(project).getTypes()) &&
           !PhpDocSignatureIsNotCompleteInspection.isExtendedBySpecialType(typeDeclaration, docTag);
  }

  public static class RemovePhpDocCommentQuickFix extends PsiUpdateModCommandQuickFix {
    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.remove.phpdoc");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The element is whatever the problem was registered on, either a field declaration list or
      // a function.
      PsiElement docComment = getDocComment(element);
      if (docComment == null) return;

      docComment.delete();
    }

    private static @Nullable PsiElement getDocComment(@Nullable PsiElement element) {
      // For a field list, the comment comes from its first Field child.
      if (PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS)) {
        Field field = PhpPsiUtil.getChildByCondition(element, Field.INSTANCEOF);
        return field != null ? field.getDocComment() : null;
      }
      else if (element instanceof PhpNamedElement) {
        return ((PhpNamedElement)element).getDocComment();
      }

      return null;
    }
  }

  public static class RemoveAllRedundantTags extends PsiUpdateModCommandQuickFix implements LowPriorityAction {
    public static final RemoveAllRedundantTags INSTANCE = new RemoveAllRedundantTags();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.remove.redundant.phpdoc.tags");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The search includes the element itself, so it works whether the problem sits on the
      // comment or on something inside it.
      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
      if (docComment == null) {
        return;
      }
      if (docComment.getOwner() instanceof Function function) {
        // The redundant tags are recomputed when the fix is applied rather than carried over from
        // the visitor.
        Collection<PhpDocTag> redundant = getFunctionRedundantDocTags(function, docComment);
        // Each tag is deleted together with its leading asterisk, which needs the implementation
        // class.
        redundant.forEach(tag -> ((PhpDocTagImpl) tag).deleteWithLeadingAsterisk());
        // The comment is dropped only when something was removed and what remains counts as empty,
        // so a comment already empty but with no redundant tags stays.
        if (!redundant.isEmpty() && PhpDocSignatureIsNotCompleteInspection.RemovePhpDocSignatureTagsQuickFix.isEmptyPhpDoc(docComment)) {
          docComment.delete();
        }
      }
    }
  }
}
