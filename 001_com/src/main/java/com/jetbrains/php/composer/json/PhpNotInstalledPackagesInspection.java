/*
 * Flags packages listed in the Composer config file's "require" and "require-dev" sections that
 * are missing from the installed packages, and offers quick fixes that run Composer install or
 * update actions. buildVisitor returns a working visitor only when the file is standard JSON and
 * its path equals the project's Composer config path; otherwise it returns an empty visitor. The
 * installed-package list is read once when the visitor is built and shared by every section it
 * checks. If the vendor directory is missing, the section key is flagged once with an install fix;
 * otherwise each unmatched package is flagged with update fixes.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.DataManager;
import com.intellij.json.JsonDialectUtil;
import com.intellij.json.psi.JsonElementVisitor;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.ActionUiKind;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.InstalledPackageData;
import com.jetbrains.php.composer.actions.ComposerAbstractAction;
import com.jetbrains.php.composer.actions.ComposerInstallAction;
import com.jetbrains.php.composer.actions.ComposerUpdateAction;
import com.jetbrains.php.composer.actions.ComposerUpdatePackageAction;
import com.jetbrains.php.composer.configData.ComposerConfigManager;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import com.jetbrains.php.composer.lib.ComposerLibraryServiceFactory;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class PhpNotInstalledPackagesInspection extends PhpInspection {
  /**
   * Compared with property names by exact, case-sensitive match, so a key such as "Require" is not
   * checked.
   */
  private static final List<String> REQUIRED_SECTIONS = List.of("require", "require-dev");
  @NonNls private static final String PHP = "php";
  /**
   * Shared, stateless fix instances; the per-package problem offers "update all" first, then
   * "update this package".
   */
  private static final LocalQuickFix[] ALL_QUICK_FIXES =
    new LocalQuickFix[]{UpdatePackagesFix.INSTANCE, UpdatePackageFix.INSTANCE};
  private static final LocalQuickFix[] INSTALL_FIXES = new LocalQuickFix[]{InstallPackagesFix.INSTANCE};

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    PsiFile file = holder.getFile();
    if (!JsonDialectUtil.isStandardJson(file)) return PsiElementVisitor.EMPTY_VISITOR;

    ComposerConfigManager composerConfigManager = ComposerConfigManager.getInstance(file.getProject());
    String path = composerConfigManager.getConfigPath(file);

    // A null config path, or a file other than the config itself, gets the empty visitor at the
    // end of the method.
    if (path != null && FileUtil.pathsEqual(path, file.getVirtualFile().getPath())) {
      // Read once per visitor build, so both sections are checked against the same snapshot.
      List<InstalledPackageData> installedPackagesFromConfig = ComposerConfigUtils.getInstalledPackagesFromConfig(file.getVirtualFile());

      return new JsonElementVisitor() {
        @Override
        public void visitProperty(@NotNull JsonProperty o) {
          if (REQUIRED_SECTIONS.contains(o.getName())) {
            JsonObject requires = ObjectUtils.tryCast(o.getValue(), JsonObject.class);
            // A section whose value is not an object, such as an array or a string, is skipped.
            if (requires == null) return;

            List<JsonProperty> packages = requires.getPropertyList();
            if (packages.isEmpty()) return;

            // The unit-test check lets tests skip this branch and reach the per-package checks.
            // The early return means no per-package problems are reported while vendor is absent.
            if (!ComposerLibraryServiceFactory.getInstance(o.getProject(), o).vendorDirExists() && !ApplicationManager.getApplication().isUnitTestMode()) {
              holder.registerProblem(o.getNameElement(), PhpBundle.message("inspection.json.all.not.installed.packages", getDisplayName()),
                                     ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                     isOnTheFly ? INSTALL_FIXES : LocalQuickFix.EMPTY_ARRAY);
              return;
            }

            List<String> packageNames = ComposerPackagesCache.getPackageNames();
            for (JsonProperty composerPackage : packages) {
              // Platform requirements are skipped: "php" matches in any case, but the "ext-"
              // prefix is case-sensitive, so "PHP" is skipped while "Ext-json" is still checked.
              if (!composerPackage.getName().equalsIgnoreCase(PHP) && !composerPackage.getName().startsWith(EXT_PREFIX)) {
                // Membership in the cache is case-sensitive, but the installed match below ignores
                // case: "monolog/monolog" found in the cache counts as installed if the config
                // lists "Monolog/Monolog".
                if (ApplicationManager.getApplication().isUnitTestMode() || packageNames.contains(composerPackage.getName())) {
                  if (!ContainerUtil.exists(installedPackagesFromConfig,
                                            installedPackage -> StringUtil.equalsIgnoreCase(installedPackage.getName(),
                                                                                            composerPackage.getName()))) {
                    holder.registerProblem(composerPackage.getNameElement(),
                                           PhpBundle.message("inspection.json.not.installed.packages", getDisplayName()),
                                           ProblemHighlightType.GENERIC_ERROR_OR_WARNING,
                                           isOnTheFly ? ALL_QUICK_FIXES : LocalQuickFix.EMPTY_ARRAY);
                  }
                }
                else {
                  // a package unknown to the packages cache stops the check of the whole section
                  return;
                }
              }
            }
          }
        }
      };
    }
    return PsiElementVisitor.EMPTY_VISITOR;
  }


  /**
   * The shared fix flow: each subclass only chooses which Composer action to run.
   */
  private abstract static class BasePackagesFix extends PhpQuickFixBase {
    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // The data context arrives asynchronously, so applyFix returns before the Composer action is
      // created or run.
      DataManager
        .getInstance()
        .getDataContextFromFocusAsync()
        .onSuccess((dataContext) -> {
          ComposerAbstractAction action = getComposerAction(descriptor);
          // The event carries the focused data context with "composer.json" as its place, and no
          // presentation.
          AnActionEvent action_event = AnActionEvent.createEvent(dataContext, null, "composer.json", ActionUiKind.NONE, null);
          action.actionPerformed(action_event);
        });
    }

    abstract @NotNull ComposerAbstractAction getComposerAction(@NotNull ProblemDescriptor descriptor);

    @Override
    public boolean startInWriteAction() {
      // Returning false keeps the Composer action, which may run an external process and show UI,
      // out of a write action.
      return false;
    }
  }

  private static class InstallPackagesFix extends BasePackagesFix {
    static InstallPackagesFix INSTANCE = new InstallPackagesFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.json.not.installed.packages.install.fix");
    }

    @Override
    @NotNull ComposerAbstractAction getComposerAction(@NotNull final ProblemDescriptor descriptor) {
      // The descriptor is ignored; install works from the whole config rather than one package.
      return new ComposerInstallAction();
    }
  }

  private static class UpdatePackageFix extends BasePackagesFix {
    static UpdatePackageFix INSTANCE = new UpdatePackageFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.json.not.installed.package.update.fix");
    }

    @Override
    @NotNull ComposerAbstractAction getComposerAction(final @NotNull ProblemDescriptor descriptor) {
      // The descriptor's element is the package property's name element, so its unquoted text is what
      // gets passed as the package to update.
      return new ComposerUpdatePackageAction(StringUtil.unquoteString(descriptor.getPsiElement().getText()));
    }
  }

  private static class UpdatePackagesFix extends BasePackagesFix {
    static UpdatePackagesFix INSTANCE = new UpdatePackagesFix();

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("inspection.json.not.installed.packages.update.fix");
    }

    @Override
    @NotNull ComposerAbstractAction getComposerAction(@NotNull final ProblemDescriptor descriptor) {
      // The descriptor is ignored, so every package is updated, not just the flagged one.
      return new ComposerUpdateAction();
    }
  }

  /**
   * Also used by the visitor above to skip PHP extension requirements.
   */
  @NonNls public static final String EXT_PREFIX = "ext-";
}
