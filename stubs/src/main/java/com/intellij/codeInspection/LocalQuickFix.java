// Stand-in for the platform's LocalQuickFix: a quick fix for a problem found in one file.
package com.intellij.codeInspection;

import com.intellij.codeInsight.intention.FileModifier;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.modcommand.ModCommandAction;
import com.intellij.modcommand.ModCommandService;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Objects;

public interface LocalQuickFix extends QuickFix<ProblemDescriptor>, FileModifier {
  LocalQuickFix[] EMPTY_ARRAY = new LocalQuickFix[0];

  /** There is no preview copy of a file here, so there is nothing to show before the fix runs. */
  default IntentionPreviewInfo generatePreview(Project project, ProblemDescriptor previewDescriptor) {
    // The platform's default instead shows the fix's effect on a copy.
    return IntentionPreviewInfo.EMPTY;
  }

  default boolean availableInBatchMode() {
    return true;
  }

  /** The action as a quick fix that runs it in the context of the problem's element. */
  static LocalQuickFix from(ModCommandAction action) {
    return ModCommandService.getInstance().wrapToQuickFix(action);
  }

  static LocalQuickFix[] notNullElements(LocalQuickFix... fixes) {
    return Arrays.stream(fixes).filter(Objects::nonNull).toArray(LocalQuickFix[]::new);
  }
}
