/*
 * Offers a quick fix that starts from a PHPDoc comment on a function, collects the exceptions
 * thrown in that function which the doc does not yet declare, and takes the user to where they are
 * thrown. With exactly one such throw site it navigates straight there. Otherwise it shows a
 * single-selection popup listing a source snippet of each site, and picking one navigates the same
 * way. Each navigation also shows a hint naming the exception type relative to the enclosing
 * function's namespace, while the preview renders the same filtered list as text with line
 * numbers.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.ide.util.PsiNavigationSupport;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.ui.SimpleListCellRenderer;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService.PhpThrownExceptionItem;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.ListSelectionModel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

/**
 * Quick fix that navigates to the places throwing exceptions not documented in the function's PHPDoc
 */

public class PhpFindCauseOfExceptionsQuickFix implements LocalQuickFix {
  /**
   * Shared instance; the class keeps no per-use state, so one object can be reused.
   */
  static final LocalQuickFix INSTANCE = new PhpFindCauseOfExceptionsQuickFix();
  /**
   * Maximum number of characters of a throw site's source text shown per entry in the popup and
   * the preview.
   */
  private static final int MAX_LENGTH = 75;

  @Override
  public @IntentionFamilyName @NotNull String getFamilyName() {
    return PhpBundle.message("find.cause");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // Works on whichever text editor is selected; without one the fix does nothing.
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor == null) return;
    // Non-strict lookup, so the start element itself counts if it is the doc comment.
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(descriptor.getStartElement(), false, PhpDocComment.class);
    if (docComment == null) return;
    Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
    if (function == null) return;
    PsiFile file = function.getContainingFile();
    // Read once so the renderer can cut snippets out of it by range.
    String fileText = file.getText();
    Set<PhpType> docExceptions = PhpDocMissingThrowsInspection.getDocExceptions(function, docComment);
    List<PhpThrownExceptionItem> ranges = ContainerUtil.filter(PhpDocMissingThrowsInspection.getExceptionClasses(function),
                                                               item -> isUndocumented(function, docExceptions, item));
    // A single cause needs no choice, so the popup is skipped.
    if (ranges.size() == 1) {
      navigate(editor, file, ranges.get(0));
      return;
    }
    // An empty list also reaches this popup.
    JBPopup popup = JBPopupFactory.getInstance()
      .createPopupChooserBuilder(ranges)
      .setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
      .setTitle(PhpBundle.message("find.exception.cause.table.title"))
      .setMovable(false)
      .setResizable(false)
      .setRequestFocus(true)
      .setItemChosenCallback(cause -> {
        navigate(editor, file, cause);
      })
      .setRenderer(SimpleListCellRenderer.create("", item -> {
        return getCauseText(fileText, item);
      })).createPopup();

    popup.showInBestPositionFor(editor);
  }

  private static @NotNull String getCauseText(String fileText, PhpThrownExceptionItem item) {
    // Cuts the thrown range out of the file text and truncates it with an ellipsis, e.g. a
    // 100-character throw statement shows its first 75 characters followed by the ellipsis.
    return StringUtil.first(item.getThrownRange().substring(fileText), MAX_LENGTH, true);
  }

  private static void navigate(Editor editor, PsiFile file, PhpThrownExceptionItem cause) {
    int offset = cause.getThrownRange().getStartOffset();
    PsiNavigationSupport.getInstance().createNavigatable(file.getProject(), file.getVirtualFile(), offset).navigate(true);
    PhpType exceptionType = cause.getException().global(file.getProject());
    // Resolved from the throw site, so the type name is relativized against the namespace of the
    // function containing it, or against null when the offset lies outside any function.
    Function parent = PhpPsiUtil.getParentOfClass(file.findElementAt(offset), Function.class);
    String exceptionString = exceptionType.toStringRelativized(parent != null ? parent.getNamespaceName() : null);
    // Escaped so angle brackets or ampersands in the type string are not read as markup in the
    // hint.
    HintManager.getInstance().showInformationHint(editor, PhpBundle.message("php.find.clause.throws", StringUtil.escapeXmlEntities(exceptionString)));
  }

  private static boolean isUndocumented(Function function, Set<PhpType> docException, PhpThrownExceptionItem item) {
    // Tests this item's exception alone against the documented set; limit(1) stops at the first
    // non-empty undocumented type, so the result is true as soon as one exists.
    return PhpDocMissingThrowsInspection.getUndocumentedExceptions(Collections.singleton(item.first), function, docException).filter(t -> !t.isEmpty()).limit(1)
      .count() >= 1L;
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
    if (editor == null) return IntentionPreviewInfo.EMPTY;
    PhpDocComment docComment = PhpPsiUtil.getParentOfClass(previewDescriptor.getStartElement(), false, PhpDocComment.class);
    if (docComment == null) return IntentionPreviewInfo.EMPTY;
    Function function = ObjectUtils.tryCast(docComment.getOwner(), Function.class);
    if (function == null) return IntentionPreviewInfo.EMPTY;
    PsiFile file = function.getContainingFile();
    String fileText = file.getText();
    Set<PhpType> docExceptions = PhpDocMissingThrowsInspection.getDocExceptions(function, docComment);
    // only exceptions not yet documented in the doc comment are listed as causes
    List<PhpThrownExceptionItem> ranges = ContainerUtil.filter(PhpDocMissingThrowsInspection.getExceptionClasses(function),
                                                               item -> isUndocumented(function, docExceptions, item));
    Document document = editor.getDocument();
    // getLineNumber is zero-based, hence the plus one: a throw on line index 9 is shown as "line
    // #10".
    String listOfCauses = StreamEx.of(ranges)
      .map(item -> getCauseText(fileText, item) + " // line #" + (document.getLineNumber(item.getThrownRange().getStartOffset()) + 1))
      .joining("\n");
    // The original text is empty, so the preview shows only the list of causes.
    return new IntentionPreviewInfo.CustomDiff(PhpFileType.INSTANCE, "", PhpBundle.message("list.of.causes.0", listOfCauses));
  }

  @Override
  public boolean startInWriteAction() {
    // Runs outside a write action because the fix only navigates and shows UI without editing the
    // file.
    return false;
  }
}
