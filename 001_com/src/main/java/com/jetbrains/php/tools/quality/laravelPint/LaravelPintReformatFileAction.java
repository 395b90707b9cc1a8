/*
 * Quick-fix intention that reformats a file with Laravel Pint by passing a LaravelPintReformatFile
 * to the shared reformat action. It finds the Pint inspection's settings for the file in the
 * project's current inspection profile.
 */
package com.jetbrains.php.tools.quality.laravelPint;

import com.intellij.openapi.project.Project;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.tools.quality.QualityToolReformatFileAction;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LaravelPintReformatFileAction extends QualityToolReformatFileAction<LaravelPintValidationInspection> {
  protected LaravelPintReformatFileAction() {
    super(new LaravelPintReformatFile());
  }

  @Override
  public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
    return "Laravel Pint";
  }

  @Override
  public @NotNull String getText() {
    return PhpBundle.message("quality.tool.laravel.pint.quick.fix.text");
  }

  @Override
  protected @Nullable LaravelPintValidationInspection getInspection(@NotNull Project project, PsiFile psiFile) {
    // The new inspection here is only used to supply its short name. The cast assumes that the
    // profile's tool under that name is this class, and the result may be null.
    return (LaravelPintValidationInspection)
      InspectionProjectProfileManager
        .getInstance(project).getCurrentProfile().getUnwrappedTool(new LaravelPintValidationInspection().getShortName(), psiFile);
  }
}
