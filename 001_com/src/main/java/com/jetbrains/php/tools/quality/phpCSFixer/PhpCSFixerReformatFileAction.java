/*
 * Exposes PHP CS Fixer reformatting as an intention action that wraps a non-dry-run
 * PhpCSFixerReformatFile and is tied to PhpCSFixerValidationInspection.
 */
package com.jetbrains.php.tools.quality.phpCSFixer;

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

public class PhpCSFixerReformatFileAction extends QualityToolReformatFileAction<PhpCSFixerValidationInspection> {


  PhpCSFixerReformatFileAction() {
    super(new PhpCSFixerReformatFile());
  }


  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getText() {
    return PhpBundle.message("quality.tool.cs.fixer.reformat.action");
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return "PHP CS Fixer";
  }

  @Override
  @Nullable
  public PhpCSFixerValidationInspection getInspection(@NotNull Project project, PsiFile file) {
    // Resolves the inspection in the project's current profile by the short name of a throwaway
    // instance, unwrapped for this file and cast; the result may be null.
    return (PhpCSFixerValidationInspection) InspectionProjectProfileManager.getInstance(project).getCurrentProfile()
      .getUnwrappedTool(new PhpCSFixerValidationInspection().getShortName(), file);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                       @NotNull Editor editor,
                                                       @NotNull PsiFile psiFile) {
    // Returns the empty preview, so no diff is rendered before the tool runs on the file.
    return IntentionPreviewInfo.EMPTY;
  }

}
