/*
 * A quick fix that sets the project's PHP language level to one fixed level through
 * PhpProjectConfigurationFacade. Its preview is an HTML mock-up of the language level selector
 * with the target level selected. getInstance hands out one shared instance per level, building it
 * on first request and storing it in a static map.
 */
package com.jetbrains.php.lang.inspections.quickfix;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSwitchLanguageLevelQuickFix implements LocalQuickFix {
  /**
   * Keyed by language level and filled by getInstance, and entries are never removed.
   */
  static final HashMap<PhpLanguageLevel, PhpSwitchLanguageLevelQuickFix> fixCache = new HashMap<>();

  private final @NotNull PhpLanguageLevel myLanguageLevel;
  private final @NotNull @IntentionFamilyName String myName;

  public PhpSwitchLanguageLevelQuickFix(@NotNull PhpLanguageLevel languageLevel) {
    myLanguageLevel = languageLevel;
    // The title is built once from the level's presentable name.
    myName = PhpBundle.message("inspection.language.level.quick.fix.switch.language.level.name.0", myLanguageLevel.getPresentableName());
  }

  @Override
  public @NotNull String getFamilyName() {
    return myName;
  }

  /**
   * Returning null means no file is made writable, since the fix changes project settings rather
   * than file contents.
   */
  @Override
  public @Nullable PsiElement getElementToMakeWritable(@NotNull PsiFile file) {
    //Don't need to make this thing writable
    return null;
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    // The descriptor and the PSI are not used, and only the project configuration changes.
    PhpProjectConfigurationFacade.getInstance(project).setLanguageLevel(myLanguageLevel);
  }

  @Override
  public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
    // The preview does not depend on the descriptor, so it delegates to the argument-free
    // overload.
    return generatePreview();
  }

  public @NotNull IntentionPreviewInfo generatePreview() {
    // A single selected option stands for the target level in the mock selector.
    HtmlChunk.Element chunk = HtmlChunk.tag("option").addText(myLanguageLevel.getPresentableName()).attr("selected", "selected");
    HtmlChunk.Element select = HtmlChunk.tag("select").child(chunk);
    HtmlChunk.Element table = HtmlChunk.tag("table").child(
      HtmlChunk.tag("tr").children(
        HtmlChunk.tag("td").child(
          HtmlChunk.text(PhpBundle.message("php.language.level.widget"))
        ),
        HtmlChunk.tag("td").child(select)
      )
    );
    // The instruction text comes first, then two line breaks, then the one-row table of label and
    // selector.
    HtmlChunk content = new HtmlBuilder().append(PhpBundle.message("set.the.following.option")).br().br().append(table).toFragment();
    return new IntentionPreviewInfo.Html(content);
  }

  public static @NotNull LocalQuickFix getInstance(@NotNull PhpLanguageLevel languageLevel) {
    // The first request for a level builds and stores the fix, and later requests return that same
    // object.
    PhpSwitchLanguageLevelQuickFix fix = fixCache.get(languageLevel);
    if (fix == null) {
      fix = new PhpSwitchLanguageLevelQuickFix(languageLevel);
      fixCache.put(languageLevel, fix);
    }
    return fix;
  }
}
