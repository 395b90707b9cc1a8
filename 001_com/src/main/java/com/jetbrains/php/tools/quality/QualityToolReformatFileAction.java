/*
 * Reformats a file with an external quality tool by passing the work to a QualityToolReformatFile
 * supplied at construction. invoke returns at once and runs the tool on a pooled thread, outside
 * any write action. While the tool runs, a registry flag is held at false, and a finally block
 * resets it to its default even if the tool throws. The action is offered only when the project
 * has a current configuration for the tool. Its preview shows a message naming the tool instead of
 * running it.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolReformatFileAction<T> implements IntentionAction {

  protected static final Logger LOG = Logger.getInstance(QualityToolReformatFileAction.class);
  /**
   * Marked as safe to keep in the copy of the action that the platform makes for intention
   * previews.
   */
  @FileModifier.SafeFieldForPreview
  @NotNull
  private final QualityToolReformatFile myQualityToolReformatFile;

  protected QualityToolReformatFileAction(@NotNull QualityToolReformatFile qualityToolReformatFile) {
    myQualityToolReformatFile = qualityToolReformatFile;
  }

  @Override
  public void invoke(@NotNull final Project project, final Editor editor, final PsiFile psiFile) throws IncorrectOperationException {
    // The tool runs as a separate process, so the run is moved off the calling thread.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      try {
        Registry.get("docker.compose.use.modality.any.for.saving.documents").setValue(false);
        myQualityToolReformatFile.invoke(project, psiFile);
      }
      finally {
        // This reset runs after both normal and failed runs, so the flag never stays false once
        // the delegate finishes.
        Registry.get("docker.compose.use.modality.any.for.saving.documents").resetToDefault();
      }
    });
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile psiFile) {
    // The preview is only an HTML message built from the tool's display name, so the preview runs
    // no external process.
    return new IntentionPreviewInfo.Html(PhpBundle.message("reformats.file.with.0", myQualityToolReformatFile.getQualityToolType().getDisplayName()));
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, PsiFile psiFile) {
    // Returns false when no configuration is set up for this tool in the project.
    return myQualityToolReformatFile.getCurrentConfiguration(project) != null;
  }

  protected String getToolPath(QualityToolConfiguration settings) {
    return settings.getToolPath();
  }

  @Nullable
  protected abstract T getInspection(@NotNull Project project, PsiFile psiFile);

  @NotNull
  protected List<String> getOptions(@NotNull final VirtualFile virtualFile, @NotNull T inspection, @NotNull final Project project) {
    return myQualityToolReformatFile.getOptions(project, virtualFile);
  }

  @Override
  public boolean startInWriteAction() {
    // Returns false so invoke is not wrapped in a write action, which lets it hand the work to a
    // background thread.
    return false;
  }
}
