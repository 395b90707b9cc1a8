/*
 * Adds a PHPDoc block above the function or class field that encloses the caret, as a mod-command
 * PSI update. getPresentation and invoke both find the target through getElement, so they use the
 * same condition constants. The intention is offered only when that target has an insertion anchor
 * with no doc comment just before it. On invoke, a field in a grouped declaration is first moved
 * into its own declaration. addComment then builds and inserts the doc block, puts the caret at
 * the first caret marker inside it and deletes the marker text.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiNavigator;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.Presentation;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.actions.generation.PhpGeneratePhpDocBlocksAction;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.inspections.classes.PhpHierarchyChecksInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.intentions.changeVisibility.PhpChangeVisibilityIntentionBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpGenerateDocBlockIntention extends PsiUpdateModCommandAction<PsiElement> {
  /**
   * Matches Function elements that are not PhpDocMethod instances.
   */
  private static final Condition<PsiElement>
    FUNCTION_CONDITION = Conditions.and(Function.INSTANCEOF, Conditions.not(PhpDocMethod.class::isInstance));
  /**
   * A field qualifies only when its direct parent is a CLASS_FIELDS node.
   */
  private static final Condition<PsiElement> FIELD_CONDITION =
    Conditions.and(Field.INSTANCEOF, e -> PhpPsiUtil.isOfType(e.getParent(), PhpElementTypes.CLASS_FIELDS));
  private static final Condition<PsiElement> FIELD_OR_FUNCTION_CONDITION = Conditions.or(FIELD_CONDITION, FUNCTION_CONDITION);

  public PhpGenerateDocBlockIntention() {
    super(PsiElement.class);
  }

  @Override
  protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
    // This can already change the PSI: for a grouped field, getTargetElement rewrites the class
    // before any doc comment is built.
    PsiElement targetElement = getTargetElement(element, context.project());

    if (targetElement == null) {
      return;
    }

    addComment(context.project(), updater, targetElement);
  }

  /**
   * Rebuilds the field as a standalone declaration with the same modifier, readonly flag, name,
   * default value and declared type, and inserts it before the old group; e.g. with the caret on
   * $b in `public $a, $b;` the result is `public $b;` followed by `public $a;`, and the returned
   * Field is the new $b.
   */
  @Nullable
  private static Field extractFieldFromGroupedDeclaration(@NotNull Project project, @NotNull Field field, @NotNull PsiElement classFields) {
    String defaultValue = PhpChangeVisibilityIntentionBase.getDefaultValueText(field);
    // The new declaration is created while the original field is still attached, because it reads
    // the field's modifier, default value and declared type.
    PsiElement newField = PhpPsiElementFactory.createClassField(
      project,
      field.getModifier(),
      field.isReadonly(),
      field.getName(),
      defaultValue,
      PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, field.getDeclaredType(), field));
    // Deletes the field together with an adjacent comma, so the remaining group stays valid.
    PhpCodeEditUtil.removeStatementWithDelivery(field, PhpTokenTypes.opCOMMA);
    PsiElement addedField = classFields.getParent().addBefore(newField, classFields);
    // Returns null if the inserted statement contains no Field, and invoke then adds nothing.
    return PhpPsiUtil.getChildByCondition(addedField, Field.INSTANCEOF);
  }

  private static void addComment(@NotNull Project project, @NotNull ModPsiNavigator navigator, @Nullable PsiElement targetElement) {
    PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(project, targetElement, true);

    if (targetElement == null || comment == null) {
      return;
    }

    // The anchor is the element the doc block is inserted in front of; without one there is
    // nowhere to insert, so nothing changes.
    PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);

    if (beforeElement == null) {
      return;
    }

    TextRange docRange = PhpCodeEditUtil.insertDocCommentBeforeAndGetTextRange(beforeElement, comment);
    Document document = targetElement.getContainingFile().getFileDocument();
    // Caret markers are searched only inside the range of the doc block just inserted.
    List<RangeMarker> caretMarkers = PhpDocCommentGenerator.collectCaretMarkers(document, docRange);

    if (caretMarkers.isEmpty()) {
      return;
    }

    // Flushes pending PSI operations so the document can be edited directly; otherwise the marker
    // deletions below would hit a document blocked by PSI changes.
    PsiDocumentManager.getInstance(project).doPostponedOperationsAndUnblockDocument(document);
    navigator.moveCaretTo(caretMarkers.get(0).getStartOffset());
    // Range markers follow edits, so each later marker's offsets are still correct after earlier
    // markers' text is deleted.
    caretMarkers.forEach(marker -> document.deleteString(marker.getStartOffset(), marker.getEndOffset()));
  }

  @Override
  protected @Nullable Presentation getPresentation(@NotNull ActionContext context, @NotNull PsiElement element) {
    // getElement is used rather than getTargetElement, so building the presentation never
    // restructures grouped fields.
    PsiElement targetElement = getElement(element);

    if (targetElement != null) {
      PsiElement beforeElement = PhpGeneratePhpDocBlocksAction.PhpGeneratePhpDocBlocksActionHandler.getBeforeElement(targetElement);
      if (beforeElement != null) {
        PsiElement prev = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(beforeElement, true);

        // A doc comment already in front of the anchor hides the intention, so a second block is
        // never offered.
        if (!(prev instanceof PhpDocComment)) {
          return Presentation.of(getNameText());
        }
      }
    }

    return null;
  }

  private static PsiElement getTargetElement(PsiElement element, Project project) {
    PsiElement targetElement = getElement(element);

    if (targetElement instanceof Function) {
      return targetElement;
    }

    if (targetElement instanceof Field) {
      PhpClassFieldsList classFields = ((Field)targetElement).getParentList();
      if (classFields == null) {
        return null;
      }

      // a field from a grouped declaration is moved into its own declaration to get its own doc block
      if (PhpHierarchyChecksInspection.isGroupedDeclarations(classFields)) {
        return extractFieldFromGroupedDeclaration(project, (Field)targetElement, classFields);
      }

      return targetElement;
    }

    return null;
  }

  @Nullable
  private static PsiElement getElement(PsiElement element) {
    // Walks up the ancestors to the first field or function match and stops at a GroupStatement.
    return PhpPsiUtil.getParentByCondition(element, false, FIELD_OR_FUNCTION_CONDITION, GroupStatement.INSTANCEOF);
  }

  @Override
  public @NotNull
  @IntentionFamilyName String getFamilyName() {
    return getNameText();
  }

  /**
   * Localized name, used both as the family name and as the presentation text.
   */
  public static @IntentionFamilyName String getNameText() {
    return PhpBundle.message("intention.generate.phpdoc");
  }
}
