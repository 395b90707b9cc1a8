/*
 * Reports PHPDoc comments on functions and methods that lack a @param tag for some parameter, or
 * lack a @return tag where the inferred return type needs one. The visitor passes each eligible
 * doc comment to checkSignature. checkSignature asks whether every existing tag adds type or
 * description information beyond the code's own declarations, and that answer sets both the
 * severity and the quick fixes offered. In the editor it also marks individual parameters and
 * return declarations with informational hints that carry the update fix. The nested quick fix
 * deletes tags that add nothing and removes the whole comment if nothing else is left.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SyntaxTraverser;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.resolve.types.shapes.PhpDocArrayShapeProvider;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocSignatureIsNotCompleteInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(final @NotNull ProblemsHolder holder, final boolean isOnTheFly) {
    return new PhpElementVisitor() {

      @Override
      public void visitPhpMethod(Method method) {
        // Methods go through exactly the same check as plain functions.
        visitPhpFunction(method);
      }

      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();
        if (docComment == null || docComment.hasInheritDocTag() || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }
        checkSignature(docComment, function, holder, isOnTheFly);
      }
    };
  }

  private static void checkSignature(PhpDocComment docComment, Function function, ProblemsHolder holder, boolean isOnTheFly) {
    PhpDocReturnTag returnTag = docComment.getReturnTag();
    boolean hasAllParamTags = hasAllParamTags(docComment, function);

    // Nothing is reported once the tag count covers the parameters and a @return tag is either
    // present or not needed; hasAllParamTags compares counts only, not names.
    if (hasAllParamTags && (returnTag != null || isReturnTagUnnecessary(function))) {
      return;
    }

    // ContainerUtil.all returns true for an empty list, so a comment with no @param tags counts as
    // extending here.
    boolean paramTagsExtendInfo = ContainerUtil.all(docComment.getParamTags(),
        tag -> isParameterExtendedByDocTag(function, (PhpDocParamTag) tag)
    );
    boolean returnTagExtendInfo = isReturnTypeExtendedByDocTag(function, returnTag);
    // For example, with one param tag that extends and no @return tag, the result is true and the
    // report drops to INFORMATION.
    boolean allTagsExtendInfo = paramTagsExtendInfo &&
                                (hasAllParamTags || returnTag == null || returnTagExtendInfo);

    // In batch mode, a comment whose tags all add information is not reported at all; the editor
    // still shows it, at low severity, with the per-element hints.
    if (isOnTheFly) {
      addUpdateDocCommentQuickFixForParameters(function, holder);
      addUpdateDocCommentQuickFixForReturnType(function, holder);
    }
    else if (allTagsExtendInfo) {
      return;
    }

    // Example: for f(int $a, $b) with only "@param int $a" and an empty tag value, the count 1 < 2
    // fails; the doc type equals the declaration, so the tag does not extend, and the result is a
    // warning with both fixes.
    ProblemHighlightType overriddenSeverity =
      allTagsExtendInfo
      ? ProblemHighlightType.INFORMATION
      : ProblemHighlightType.GENERIC_ERROR_OR_WARNING;
    List<LocalQuickFix> fixes = new ArrayList<>();
    fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
    // Removal is offered only when at least one tag merely repeats the declaration, because those
    // are the tags applyFix deletes.
    if (!allTagsExtendInfo) {
      fixes.add(RemovePhpDocSignatureTagsQuickFix.INSTANCE);
    }
    registerProblem(docComment, holder, overriddenSeverity, fixes.toArray(LocalQuickFix.EMPTY_ARRAY));
  }

  private static void addUpdateDocCommentQuickFixForReturnType(@NotNull Function function, @NotNull ProblemsHolder holder) {
    // getTypeDeclaration is null when the function has no return declaration, and then no return
    // hint is added.
    PhpReturnType typeDeclaration = (PhpReturnType) function.getTypeDeclaration();
    PhpDocComment docComment = function.getDocComment();
    if (docComment == null || typeDeclaration == null) {
      return;
    }
    PhpDocReturnTag returnTag = docComment.getReturnTag();
    // The hint appears when there is no @return tag or when its type adds nothing to the declared
    // return type.
    if (returnTag != null && isExtended(typeDeclaration, returnTag, function.getProject())) {
      return;
    }
    holder.registerProblem(typeDeclaration,
                           PhpBundle.message("inspection.php.doc.is.not.complete.inspection.display.name"),
                           ProblemHighlightType.INFORMATION,
                           PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
  }

  private static void addUpdateDocCommentQuickFixForParameters(@NotNull Function function, @NotNull ProblemsHolder holder) {
    PhpDocComment docComment = function.getDocComment();
    if (docComment == null) return;
    for (Parameter parameter : function.getParameters()) {
      PhpDocParamTag docTag = parameter.getDocTag();
      // For a parameter without a declared type, isExtended returns true for any non-empty doc
      // type, so such a parameter is marked only when its tag is missing or untyped.
      if (docTag == null || !isExtended(parameter.getTypeDeclaration(), docTag, function.getProject())) {
        holder.registerProblem(parameter,
                               PhpBundle.message("inspection.php.doc.is.not.complete.inspection.display.name"),
                               ProblemHighlightType.INFORMATION,
                               PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
      }
    }
  }

  private static boolean isParameterExtendedByDocTag(@NotNull Function function, @NotNull PhpDocParamTag paramTag) {
    // Any non-empty tag value counts as extra information, whatever the type says.
    if (!paramTag.getTagValue().isEmpty()) {
      return true;
    }
    // Tags are matched to parameters by name, ignoring case; a tag naming no real parameter never
    // extends, so the removal fix deletes it.
    Parameter parameter = ContainerUtil.find(function.getParameters(),
                                             (p) -> p.getName().equalsIgnoreCase(paramTag.getVarName()));
    if (parameter == null) {
      return false;
    }
    return isExtended(parameter.getTypeDeclaration(), paramTag, function.getProject());
  }

  /**
   * Checks whether doc tag extends declaration by type.
   *
   * @param typeDeclaration element to check
   * @return false if tag doesn't have a type or declaration already has a type and it is equals with doc type, true otherwise
   */
  private static boolean isExtended(@Nullable PhpTypeDeclaration typeDeclaration, @NotNull PhpDocTag docTag, @NotNull Project project) {
    // Without a declaration, any doc type extends it. An empty doc type never extends. Otherwise,
    // special types extend, and failing that the globally resolved types are compared; for
    // example, declared int against "@param int|null" differs, so the result is true.
    final PhpType docType = docTag.getType();
    if (typeDeclaration == null) {
      return !docTag.getType().isEmpty();
    }
    if (docType.isEmpty()) {
      return false;
    }
    if (isExtendedBySpecialType(typeDeclaration, docTag)) {
      return true;
    }
    return !PhpType.globalTypeEquals(typeDeclaration, docType.global(project));
  }

  /**
   * Returns true when the tag uses a third-party doc type, contains unresolved non-polymorphic
   * types, or uses a polymorphic type such as static or $this that adds to the declaration.
   */
  public static boolean isExtendedBySpecialType(@Nullable PhpTypedElement typeDeclaration, @NotNull PhpDocTag docTag) {
    final PhpType docType = docTag.getType();
    // types for descendants of PhpElementWithType gained by PhpDoc extensions from other companies,
    // if there is such type we have to assume, that the docBlock extends information
    if (isThirdPartyToolType(docTag)) {
      return true;
    }
    // Only types that still hold unresolved signatures can reach the two checks below.
    if (docType.hasUnresolved()) {
      if (hasNonPolymorphicUnresolvedTypes(docType)) {
        return true;
      }

      // Polymorphic doc types such as `static` or `$this` may extend the declaration
      if (typeDeclaration != null &&
          isExtendedByPolymorphicType(typeDeclaration, docTag)) {
        return true;
      }
    }
    return false;
  }

  private static boolean isThirdPartyToolType(@NotNull PhpDocTag docTag) {
    // True if any direct doc-type child is a negation, conditional, advanced callable, generic or
    // class-string type, or if the tag yields any array shape.
    return ContainerUtil.exists(PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class), docType -> {
      return PhpDocTypeImpl.isNegationType(docType.getText()) ||
             PhpDocTypeImpl.isConditionalType(docType.getNode()) ||
             PhpDocTypeImpl.isAdvancedCallable(docType) ||
             PhpWorkaroundUtil.getGenericDocTypeName(docType) != null ||
             PhpDocTypeImpl.isClassStringType(docType.getText());
    }) ||
           !PhpDocArrayShapeProvider.getArrayShapesFromDoc(docTag).isEmpty();
  }

  /**
   * A $this reference always extends. static extends only when the declaration does not already
   * name static. Any other reference returns false.
   */
  static boolean isExtendedByPolymorphicType(@NotNull PhpTypedElement typeDeclaration, @NotNull PhpDocTag docTag) {
    Collection<PhpReference> docTypes = PsiTreeUtil.getChildrenOfAnyType(docTag, PhpReference.class);

    if (ContainerUtil.exists(docTypes, (ref) -> "$this".equalsIgnoreCase(ref.getName()))) {
      return true;
    }

    if (ContainerUtil.exists(docTypes, (ref) -> "static".equalsIgnoreCase(ref.getName()))) {
      Collection<PhpReference> declarationTypes = PsiTreeUtil.getChildrenOfAnyType(typeDeclaration, PhpReference.class);
      return !ContainerUtil.exists(declarationTypes, (ref) -> "static".equalsIgnoreCase(ref.getName()));
    }
    return false;
  }

  /**
   * Does type contain not polymorphic unresolved types
   */
  public static boolean hasNonPolymorphicUnresolvedTypes(@NotNull PhpType type) {
    // Type strings beginning with '#' are unresolved signatures; those signed as a polymorphic
    // class are excluded, so only the others make this true.
    return ContainerUtil.exists(type.getTypes(), t -> StringUtil.startsWithChar(t, '#') &&
                                                      !PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t));
  }

  private static boolean isReturnTypeExtendedByDocTag(@NotNull Function function, @Nullable PhpDocReturnTag returnTag) {
    if (returnTag == null) {
      return false;
    }
    // A non-empty tag value (description text) alone makes the @return tag informative.
    if (!returnTag.getTagValue().isEmpty()) {
      return true;
    }
    Project project = function.getProject();
    return isExtended(function.getTypeDeclaration(), returnTag, project);
  }

  private static boolean hasAllParamTags(PhpDocComment docComment, Function function) {
    // @global tags share the param-tag list but describe no parameter, so they are left out of the
    // count. Example: parameters ($a, $b) with "@param $a" and "@global $g" give 1 < 2.
    final long numberOfExistedPhpDocParams = ContainerUtil.count(
      docComment.getParamTags(), tag -> !tag.getName().equals("@global")
    );

    return numberOfExistedPhpDocParams >= function.getParameters().length;
  }

  private static boolean isReturnTagUnnecessary(@NotNull Function function) {
    // The inferred type is resolved globally before the check; if it is empty or exactly void, no
    // @return tag is expected.
    final PhpType returnType = function.getInferredType()
      .global(function.getProject());
    return isConstructor(function) ||
           isDestructor(function) ||
           returnType.isEmpty() ||
           PhpType.VOID.equals(returnType);
  }

  private static boolean isConstructor(@NotNull Function function) {
    return function instanceof Method && ((Method)function).getMethodType(false) == Method.MethodType.CONSTRUCTOR;
  }

  private static boolean isDestructor(Function function) {
    // Compared ignoring case, and matched by name alone, so a plain function called __destruct
    // also qualifies.
    return "__destruct".equalsIgnoreCase(function.getName());
  }

  private static void registerProblem(
    @NotNull PhpDocComment docComment,
    @NotNull ProblemsHolder holder,
    @NotNull ProblemHighlightType overriddenSeverity,
    @NotNull LocalQuickFix @NotNull ... quickFixes
  ) {
    // One problem is registered for each range PhpDocUtil returns, and each carries the same
    // severity and fixes.
    for (TextRange range : PhpDocUtil.getRangesToHighlight(docComment)) {
      holder.registerProblem(
        docComment,
        PhpBundle.message("inspection.php.doc.is.not.complete.inspection.display.name"),
        overriddenSeverity,
        range,
        quickFixes
      );
    }
  }

  public static class RemovePhpDocSignatureTagsQuickFix extends PsiUpdateModCommandQuickFix implements LowPriorityAction {
    public static final RemovePhpDocSignatureTagsQuickFix INSTANCE = new RemovePhpDocSignatureTagsQuickFix();

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.remove.phpdoc.signature.tags");
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpDocComment docComment = ObjectUtils.tryCast(element, PhpDocComment.class);
      // The fix is only registered on the doc comment itself, in registerProblem, so the element
      // is always a PhpDocComment.
      assert docComment != null;
      Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
      if (function == null) {
        return;
      }

      PhpDocReturnTag returnTag = docComment.getReturnTag();
      // Each tag is judged with the same extension checks the inspection used, so only tags that
      // made the report a warning are deleted.
      if (returnTag != null && !isReturnTypeExtendedByDocTag(function, returnTag)) {
        removeTag(returnTag);
      }
      docComment.getParamTags().stream()
        .filter((p) -> !isParameterExtendedByDocTag(function, p))
        .forEach(RemovePhpDocSignatureTagsQuickFix::removeTag);
      // If deletions leave only delimiters, asterisks and whitespace, the whole comment is removed
      // rather than leaving an empty block.
      if (isEmptyPhpDoc(docComment)) {
        docComment.delete();
      }
    }

    public static boolean isEmptyPhpDoc(@NotNull PhpDocComment docComment) {
      // The traversal includes the comment node itself, so it is filtered out; first() returns
      // null exactly when no meaningful child remains.
      return SyntaxTraverser.psiTraverser(docComment).traverse()
               .filter(c -> !(c instanceof PhpDocComment) &&
                            !(c instanceof PsiWhiteSpace) &&
                            !PhpPsiUtil.isOfType(c, PhpDocTokenTypes.DOC_COMMENT_START, PhpDocTokenTypes.DOC_LEADING_ASTERISK,
                                                 PhpDocTokenTypes.DOC_COMMENT_END))
               .first() == null;
    }

    /**
     * The leading asterisk is deleted together with the tag so that no bare asterisk line is left
     * behind.
     */
    private static void removeTag(@NotNull PhpDocTag tag) {
      ((PhpDocTagImpl) tag).deleteWithLeadingAsterisk();
    }
  }
}
