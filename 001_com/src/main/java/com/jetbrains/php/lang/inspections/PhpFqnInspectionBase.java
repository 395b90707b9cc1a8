/*
 * Provides shared options and quick fixes for inspections about fully qualified names.
 * getQuickFixes always puts the subclass's own fix first. It adds a fix that sets
 * IGNORE_GLOBAL_NAMESPACE when the name is in the global namespace. It adds a fix that makes
 * PHPDoc use fully qualified class names when the reference sits inside a PHPDoc type. Subclasses
 * supply their key through getShortNameKey.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.application.options.CodeStyle;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.codeInsight.intention.LowPriorityAction;
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.UpdateInspectionOptionFix;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.openapi.command.undo.BasicUndoableAction;
import com.intellij.openapi.command.undo.UndoManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpReferenceBase;
import com.jetbrains.php.lang.formatter.PhpCodeStyleSettings;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFqnInspectionBase extends PhpInspection {
  /** Enables this inspection for FQ names that are within the current file */
  public boolean ENABLE_IN_FILE_SCOPE = true;

  /** If true, hints such as:
   * <code>Replace '\PHPUnit_Framework_TestCase' with 'PHPUnit_Framework_TestCase'</code>
   * are not shown in the inspection.
   */
  public boolean IGNORE_GLOBAL_NAMESPACE = false;

  /**
   * True only for a fully qualified name whose parent namespace is the global one, such as \Foo.
   * Names like \A\Foo or unqualified Foo return false.
   */
  protected static boolean isGlobalNamespaceFqn(@Nullable String fqn) {
    return fqn != null && PhpLangUtil.isFqn(fqn) && PhpLangUtil.isGlobalNamespaceFQN(PhpLangUtil.getParentNamespaceFQN(fqn));
  }

  protected LocalQuickFix[] getQuickFixes(final @NotNull PhpReferenceBase reference, LocalQuickFix fix) {
    Collection<LocalQuickFix> fixes = new ArrayList<>();
    fixes.add(fix);

    String fqn = reference.getFQN();
    if (isGlobalNamespaceFqn(fqn)) {
      // The option is named by a string, so it must keep matching the public field declared above.
      fixes.add(LocalQuickFix.from(
        new UpdateInspectionOptionFix(this, "IGNORE_GLOBAL_NAMESPACE",
                                      PhpBundle.message("quickfix.disable.inspection.for.global.namespace"),
                                      true)));
    }

    PhpDocType parentPhpdocType = PhpPsiUtil.getParentOfClass(reference, false, PhpDocType.class);
    if (parentPhpdocType != null) {
      fixes.add(PhpEnableFqcnInPhpDocQuickFix.INSTANCE);
    }

    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  protected abstract @NotNull Key<? extends PhpFqnInspectionBase> getShortNameKey();

  /**
   * Low-priority fix that changes the code style setting instead of editing the file. The change
   * is registered as an undoable action so that undo and redo can toggle the setting.
   */
  private static class PhpEnableFqcnInPhpDocQuickFix implements LocalQuickFix, LowPriorityAction {
    /**
     * The fix holds no state, so one shared instance is handed to every problem.
     */
    static final LocalQuickFix INSTANCE = new PhpEnableFqcnInPhpDocQuickFix();

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.force.fqcn.for.references.in.phpdoc");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PsiFile file = descriptor.getPsiElement().getContainingFile();
      setPhpDocFQCN(project, file, true);
      // The action is marked global so that undo can reach it even though no document text
      // changed.
      UndoManager.getInstance(project).undoableActionPerformed(new BasicUndoableAction(file.getVirtualFile()) {
        @Override
        public void undo() {
          setPhpDocFQCN(project, file, false);
        }

        @Override
        public void redo() {
          setPhpDocFQCN(project, file, true);
        }

        @Override
        public boolean isGlobal() {
          return true;
        }
      });
    }

    /**
     * Because the fix changes a setting rather than code, the preview shows the option as a
     * checked, read-only checkbox next to its label instead of a diff.
     */
    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project,
                                                         @NotNull ProblemDescriptor previewDescriptor) {
      HtmlChunk label = HtmlChunk.text(PhpBundle.message("checkbox.use.fully.qualified.class.names"));
      HtmlChunk.Element checkbox = HtmlChunk.tag("input")
        .attr("type", "checkbox")
        .attr("readonly", "true")
        .attr("checked", "true");
      HtmlChunk info = HtmlChunk.tag("table")
        .child(HtmlChunk.tag("tr")
                 .children(HtmlChunk.tag("td").child(checkbox), HtmlChunk.tag("td").child(label)));
      return new IntentionPreviewInfo.Html(
        new HtmlBuilder()
          .append(PhpBundle.message("set.the.following.option")).br()
          .br()
          .append(info)
          .toFragment()
      );
    }

    /**
     * No write action is requested, since the fix only changes a code style setting and restarts
     * analysis rather than modifying PSI.
     */
    @Override
    public boolean startInWriteAction() {
      return false;
    }

    /**
     * Writes the setting into the custom PHP code style settings for the file. It then restarts
     * analysis so highlighting reflects the new value at once.
     */
    private static void setPhpDocFQCN(@NotNull Project project, @NotNull PsiFile file, boolean value) {
      PhpCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(file, PhpCodeStyleSettings.class);
      codeStyleSettings.PHPDOC_USE_FQCN = value;
      DaemonCodeAnalyzer.getInstance(project).restart();
    }
  }
}
