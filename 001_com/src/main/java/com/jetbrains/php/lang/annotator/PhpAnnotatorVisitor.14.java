package com.jetbrains.php.lang.annotator;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInsight.navigation.PsiTargetNavigator;
import com.intellij.codeInsight.unwrap.ScopeHighlighter;
import com.intellij.codeInspection.LocalQuickFixAndIntentionActionOnPsiElement;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.modcommand.ActionContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclarationOwner;
import com.jetbrains.php.lang.psi.elements.impl.PhpTypeDeclarationImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import one.util.streamex.StreamEx;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpAnnotatorVisitor extends PhpElementVisitor {

  public static class PhpReplaceNullableNotationWithNullAsPartOfUnionType extends PsiUpdateModCommandAction<PsiElement> {

    protected PhpReplaceNullableNotationWithNullAsPartOfUnionType(PsiElement quest) {
      super(quest);
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationImpl typeDeclaration = ObjectUtils.tryCast(element.getParent(), PhpTypeDeclarationImpl.class);
      // When the declaration already holds a null reference, or the notation has no type
      // declaration as its parent, adding another null would duplicate it, so nothing is done.
      if (typeDeclaration == null || typeDeclaration.findNullReference() != null) {
        return;
      }

      replaceNullableNotationWithNullReference(typeDeclaration, element);
    }

    public static void replaceNullableNotationWithNullReference(@NotNull PhpTypeDeclarationImpl typeDeclaration,
                                                                @NotNull PsiElement nullableNotation) {
      // The null reference is added before the notation is deleted, so the declaration keeps its
      // nullability at every step of the edit.
      typeDeclaration.addTypeReference("null");
      nullableNotation.delete();
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.replace.nullable.notation.with.null.as.part.union.type");
    }
  }

  static final class PhpRemoveUnionTypeReference extends LocalQuickFixAndIntentionActionOnPsiElement {

    private PhpRemoveUnionTypeReference(@Nullable PsiElement startElement, @Nullable PsiElement endElement) {
      super(startElement, endElement);
    }

    @Override
    public boolean startInWriteAction() {
      return false;
    }

    public static void removeClassReference(PsiElement e) {
      // The file must be made writable before the PSI is edited; if it cannot be, the reference
      // stays in place.
      if (PhpQuickFixBase.ensureFileWritableInQuickFix(e.getProject(), e.getContainingFile().getVirtualFile())) {
        doRemoveClassReference(e);
      }
    }

    private static void doRemoveClassReference(PsiElement e) {
      PhpTypeDeclaration typeDeclaration = PhpPsiUtil.getParentOfClass(e, PhpTypeDeclaration.class);
      List<PsiElement> groups = PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration);
      PsiElement group = ContainerUtil.find(groups, g -> PsiTreeUtil.isAncestor(g, e, true));

      // the '&' or '|' next to the reference is removed together with it
      IElementType sibling = StreamEx.of(
        PhpPsiUtil.getPrevSiblingIgnoreWhitespace(e, true),
        PhpPsiUtil.getNextSiblingIgnoreWhitespace(e, true))
        .map(PsiUtilCore::getElementType)
        .findFirst(t -> ((Object) PhpTokenTypes.opBIT_AND).equals(t) || ((Object) PhpTokenTypes.opBIT_OR).equals(t))
        .orElse(null);

      PhpCodeEditUtil.removeStatementWithDelivery(e, sibling);

      // The reference is removed before this check, so a missing parent declaration only skips the
      // group cleanup that follows.
      if (typeDeclaration == null) return;

      // After the removal, a group left with a single direct reference is unwrapped. For example,
      // removing B from (A&B) leaves (A), which becomes A.
      if (PhpTypeDeclarationImpl.getDirectClassReferences(group).size() == 1) {
        PhpUnwrapClassReferenceQuickFix.unwrapGroup(group);
      }

      // If all that remains is one group and no bare reference, the whole declaration is that
      // group, and its outer brackets are dropped as well.
      if (PhpTypeDeclarationImpl.getClassReferenceGroups(typeDeclaration).size() == 1
          && PhpTypeDeclarationImpl.getDirectClassReferences(typeDeclaration).isEmpty()) {
        PhpUnwrapClassReferenceGroupQuickFix.unwrapTypeDeclarationWithSingleGroup(typeDeclaration);
      }
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @Nullable Editor editor,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // Without an editor there is nowhere to show a chooser, and in unit tests no popup can be
      // answered; when both references read the same it does not matter which one goes, so the
      // start element is removed at once.
      if (editor == null || startElement.textMatches(endElement) || ApplicationManager.getApplication().isUnitTestMode()) {
        WriteAction.run(() -> removeClassReference(startElement));
        return;
      }

      // the references differ in text, so let the user choose which one to remove
      ScopeHighlighter highlighter = new ScopeHighlighter(editor);
      PsiTargetNavigator<PsiElement> navigator = new PsiTargetNavigator<>(Arrays.asList(startElement, endElement))
        .presentationProvider(e -> TargetPresentation.builder(PhpBundle.message("php.remove.doc.tag.quick.fix.family.name",e.getText())).presentation())
        .builderConsumer(builder -> builder
          .setResizable(false)
          .setRequestFocus(true)
          .setItemChosenCallback(item -> {
            PsiElement element = item.dereference();
            // The chosen element may have been invalidated while the popup was open; in that case
            // the choice is ignored.
            if (element == null) return;
            // Wrapping the removal in a command gives it a single undo step, named after the
            // removed text.
            CommandProcessor.getInstance().executeCommand(
              project,
              () -> WriteAction.run(() -> removeClassReference(element)),
              element.getText(),
              null);
          })
          .setItemSelectedCallback(item -> {
            if (item == null) return;
            // Only one candidate is highlighted at a time, so the previous highlight is cleared
            // first.
            highlighter.dropHighlight();
            PsiElement element = item.dereference();
            if (element == null) return;
            highlighter.highlight(element, Collections.singletonList(element));
          }));

      JBPopup popup = navigator.createPopup(project, PhpBundle.message("popup.title.select.reference.to.remove"));
      popup.addListener(new JBPopupListener() {
        @Override
        public void onClosed(@NotNull LightweightWindowEvent event) {
          // Closing the popup, whether or not an item was chosen, removes any highlight left in
          // the editor.
          highlighter.dropHighlight();
        }
      });
      popup.showInBestPositionFor(editor);
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
      PsiElement start = getStartElement();
      // The preview runs on a copy of the file, so the start element is mapped into that copy and
      // edited there; the real file is left as it is.
      PsiElement startCopy = PsiTreeUtil.findSameElementInCopy(start, file);
      doRemoveClassReference(startCopy);
      return IntentionPreviewInfo.DIFF;
    }

    @Override
    public @IntentionName @NotNull String getText() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.name.remove.duplicated.type");
    }
  }

  protected static class PhpRemoveBracketsFix extends PsiUpdateModCommandAction<PsiElement> {

    protected PhpRemoveBracketsFix() {
      super(PsiElement.class);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.remove.brackets");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement elementAt, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationOwner<?> owner = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      PhpTypeDeclaration declaration = owner != null ? owner.getTypeDeclaration() : null;
      if (declaration == null) return;

      // Only the reference whose range, up to its last bracket, contains the caret is changed; the
      // other references keep their brackets.
      ClassReference reference = ContainerUtil.find(
        declaration.getClassReferences(),
        r -> getRangeUntilLastBracket(r).containsOffset(context.offset())
      );
      if (reference == null) return;

      removeBrackets(reference);
    }
  }

  private static class PhpUpdateTypeFix extends PsiUpdateModCommandAction<PsiElement> {

    private PhpUpdateTypeFix() {
      super(PsiElement.class);
    }

    @Override
    public @NotNull @IntentionFamilyName String getFamilyName() {
      return PhpBundle.message("intention.name.replace.brackets.with.types");
    }

    @Override
    protected void invoke(@NotNull ActionContext context, @NotNull PsiElement elementAt, @NotNull ModPsiUpdater updater) {
      PhpTypeDeclarationOwner<?> owner = PhpPsiUtil.getParentOfClass(elementAt, PhpTypeDeclarationOwner.class);
      PhpTypeDeclaration declaration = owner != null ? owner.getTypeDeclaration() : null;
      assert declaration != null;

      // Types are keyed by their global form. If the same type appears more than once, only the
      // last dimension seen for it is kept.
      Object2IntMap<PhpType> unpluralisedTypes = new Object2IntOpenHashMap<>();
      for (ClassReference reference : declaration.getClassReferences()) {
        int dimension = getPluralDimension(reference);
        if (dimension > 0) {
          // Brackets are removed from the PSI first; the resolved type is then recorded together
          // with the dimension counted before the removal.
          removeBrackets(reference);
          unpluralisedTypes.put(reference.resolveLocalType().global(context.project()), dimension);
        }
      }

      // The one-element array lets the loop below reassign the running type.
      PhpType[] newType = {new PhpType().add(declaration.getGlobalType())};
      for (var entry : unpluralisedTypes.object2IntEntrySet()) {
        // Each type that had brackets is first filtered out of the union, then added back in
        // plural form with its recorded dimension. For example, a reference with two bracket pairs
        // is added back as its type pluralised twice.
        newType[0] = newType[0].filter(entry.getKey()).add(entry.getKey().pluralise(entry.getIntValue()));
      }
      declaration.update(newType[0]);
    }
  }

}
