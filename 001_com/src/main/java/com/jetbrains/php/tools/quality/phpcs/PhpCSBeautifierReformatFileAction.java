/*
 * Editor intention that runs the beautifier on the current file by handing a
 * PhpCSBeautifierReformatFile to QualityToolReformatFileAction. It finds the
 * PhpCSValidationInspection in the current inspection profile.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolReformatFileAction;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSBeautifierReformatFileAction extends QualityToolReformatFileAction<PhpCSValidationInspection> {

  public PhpCSBeautifierReformatFileAction() {
    super(new PhpCSBeautifierReformatFile());
  }

  public @NotNull String getText() {
    return PhpBundle.message("quality.tool.phpcbf.reformat.action");
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Title)
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quality.tool.phpcbf.name");
  }

  @Override
  public @Nullable PhpCSValidationInspection getInspection(@NotNull Project project, PsiFile file) {
    // The tool is looked up by the short name of a new inspection instance, for this file, and
    // cast; the result may be null.
    return (PhpCSValidationInspection)InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getUnwrappedTool(new PhpCSValidationInspection().getShortName(), file);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // EMPTY means no preview of the change is shown.
    return IntentionPreviewInfo.EMPTY;
  }
}
