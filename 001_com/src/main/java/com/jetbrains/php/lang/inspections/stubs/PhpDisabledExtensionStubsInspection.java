/*
 * Reports PHP references that fail to resolve when their name is defined by an extension switched
 * off in the project's PHP runtime configuration, and offers to turn that extension on.
 * buildVisitor reads the disabled extension names once per run and returns an empty visitor when
 * there are none. Otherwise each class reference, doc type, function call and constant reference
 * goes through inspect. inspect skips anything that resolves, signs the fully qualified name with
 * the element kind, and asks the stubs metadata provider which disabled extension defines it. One
 * quick fix writes the extension as enabled straight into the configuration; the other opens the
 * runtime settings on it.
 */
package com.jetbrains.php.lang.inspections.stubs;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.HtmlChunk.Element;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.ResolveResult;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.PhpRuntimeConfiguration;
import com.jetbrains.php.config.library.PhpExtensionStubsMetadataProvider;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import static com.intellij.codeInspection.options.OptPane.pane;
import static com.intellij.openapi.util.text.HtmlChunk.tag;
import static com.intellij.openapi.util.text.HtmlChunk.text;

public final class PhpDisabledExtensionStubsInspection extends PhpInspection {
  /**
   * Enables one named extension directly, without opening any dialog.
   */
  private static class PhpEnableExtensionQuickFix implements LocalQuickFix {
    @NlsSafe private final String myExtension;

    PhpEnableExtensionQuickFix(@NotNull String extension) {
      myExtension = extension;
    }

    @Override
    public @Nls @NotNull String getName() {
      return PhpBundle.message("php.enable.extension.quick.fix.text", myExtension);
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("php.enable.extension.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      PhpRuntimeConfiguration configuration = PhpRuntimeConfiguration.getInstance(project);
      // Copies the current map and passes the copy to setExtensions, so the configuration receives
      // a whole new map. Other entries keep their values, and this extension is set to true, or
      // added if it was absent.
      Map<String, Boolean> extensions = new HashMap<>(configuration.getExtensions());
      extensions.put(myExtension, true);
      configuration.setExtensions(extensions);
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview mimics the settings list: a read-only, checked checkbox beside the extension
      // name in a one-row table, below a message and two line breaks.
      Element checkbox = tag("input").attr("type", "checkbox").attr("readonly", "true");
      //noinspection HardCodedStringLiteral
      checkbox = checkbox.attr("checked", "true");

      Element info = tag("table").child(tag("tr").children(tag("td").child(checkbox), tag("td").child(text(myExtension))));
      HtmlChunk content = new HtmlBuilder().append(PhpBundle.message("enable.the.following.extension")).br().br().append(info).toFragment();
      return new IntentionPreviewInfo.Html(content);
    }
  }

  /**
   * Sends the user to the PHP runtime settings instead of changing the configuration itself.
   */
  private static class PhpConfigureExtensionsQuickFix implements LocalQuickFix {
    private final String myExtension;

    PhpConfigureExtensionsQuickFix(@NotNull String extension) {
      myExtension = extension;
    }

    @Override
    public @Nls @NotNull String getFamilyName() {
      return PhpBundle.message("php.configure.extensions.quick.fix.family.name");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The settings dialog is opened in a later invokeLater task on the application, not inside
      // the applyFix call.
      ApplicationManager.getApplication().invokeLater(() -> {
        PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
        configurable.openPhpRuntimeTab(false, myExtension);
        PhpUiUtil.editConfigurable(project, configurable);
      });
    }

    @Override
    public @NotNull IntentionPreviewInfo generatePreview(@NotNull Project project, @NotNull ProblemDescriptor previewDescriptor) {
      // The preview only names the settings window that would open; it does not build or show it.
      PhpProjectConfigurable configurable = new PhpProjectConfigurable(project);
      return new IntentionPreviewInfo.Html(PhpBundle.message("show.0.settings.window", configurable.getDisplayName()));
    }
  }

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    Project project = holder.getProject();
    // Keeps only the names mapped to false. For example, {a=true, b=false} gives {b}, so only b
    // can ever be reported.
    Set<String> disabledExtensions = StreamEx.of(PhpRuntimeConfiguration.getInstance(project).getExtensions().entrySet())
      .filter(entry -> !entry.getValue())
      .map(Map.Entry::getKey)
      .toSet();
    // With nothing disabled, no reference can match, so the file is not walked at all.
    if (disabledExtensions.isEmpty()) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }

    return new PhpElementVisitor() {
      @Override
      public void visitPhpClassReference(ClassReference classReference) {
        inspect(classReference, PhpTypeSignatureKey.CLASS);
      }

      @Override
      public void visitPhpDocType(PhpDocType phpDocType) {
        inspect(phpDocType, PhpTypeSignatureKey.CLASS);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        inspect(reference, PhpTypeSignatureKey.FUNCTION);
      }

      @Override
      public void visitPhpConstantReference(ConstantReference reference) {
        inspect(reference, PhpTypeSignatureKey.CONSTANT);
      }

      // The key passed by each visitor method decides whether the name is looked up as a class, a
      // function or a constant.
      private void inspect(@NotNull PhpReference reference, @NotNull PhpTypeSignatureKey key) {
        ResolveResult[] results = reference.multiResolve(false);
        // Any resolve result means a declaration is visible, so the reference is not reported even
        // if a disabled extension's stubs also define it.
        if (!ArrayUtil.isEmpty(results)) {
          return; // Resolved. Nothing to do.
        }

        String fqn = reference.getFQN();
        // Without a fully qualified name there is nothing to sign and look up.
        if (fqn == null) {
          return;
        }
        String extension = PhpExtensionStubsMetadataProvider.findDisabledExtension(project, key.sign(fqn));
        // A null result means no disabled extension defines this signature, so the unresolved
        // reference is left to other inspections.
        if (extension == null) {
          return;
        }
        holder.registerProblem(reference, PhpBundle.message("inspection.php.disabled.extension.stubs.description", extension),
                               createFixes(extension));
      }

      // Editor highlighting gets both fixes. Batch runs, where isOnTheFly is false, get only the
      // enable fix, so they never open a settings dialog.
      private LocalQuickFix @NotNull [] createFixes(@NotNull String extension) {
        return isOnTheFly
               ? new LocalQuickFix[]{new PhpEnableExtensionQuickFix(extension), new PhpConfigureExtensionsQuickFix(extension)}
               : new LocalQuickFix[]{new PhpEnableExtensionQuickFix(extension)};
      }
    };
  }

  @Override
  public @NotNull OptPane getOptionsPane() {
    // The inspection has no options of its own; its pane only links to the PHP runtime settings
    // page where extensions are switched on or off.
    return pane(
      OptPane.settingLink(PhpBundle.message("languages.frameworks.php.php.runtime"),
                          "reference.webide.settings.project.settings.php",
                          PhpBundle.message("PhpProjectConfigurable.php.runtime")));
  }
}
