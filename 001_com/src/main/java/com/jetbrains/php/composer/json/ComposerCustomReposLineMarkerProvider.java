/*
 * Puts a gutter icon on the "repositories" key of composer.json that reports whether Composer is
 * set up and what state its packages cache is in. getLineMarkerInfo keeps only leaf tokens inside
 * the repositories section whose text is that key, then checks in order the config path, the
 * execution settings and the cache status, and returns the first matching marker. Both getInfo
 * overloads build a centered marker whose tooltip is a fixed message, with an optional click
 * handler.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigurable;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCacheStatusProvider;
import com.jetbrains.php.ui.PhpUiUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerCustomReposLineMarkerProvider implements LineMarkerProvider {
  @Override
  @Nullable
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    // Only leaf tokens are considered, so the marker is attached to the key token itself and not
    // to every composite element that encloses it.
    if (!(element instanceof LeafPsiElement)) return null;

    if (PhpComposerJsonUtils.insideComposerJson(element.getContainingFile()) &&
        PhpComposerJsonUtils.insideSection(element, "repositories")) {
      // unquoteString strips the JSON quotes, so the key token "repositories" matches, and the
      // comparison ignores case. Every other token in the section, such as a repository URL, gets
      // no marker.
      if (StringUtil.equalsIgnoreCase(StringUtilRt.unquoteString(element.getText()), "repositories")) {

        final ComposerDataService dataService = ComposerDataService.getInstance(element.getProject());

        // The config path is checked first, and execution only after it. The cache status is shown
        // only when both checks pass. Clicking this icon opens the Composer settings through the
        // log message builder.
        if (!dataService.isConfigWellConfigured()) {
          return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.path.not.configured"),
                         (e, elt) -> ComposerLogMessageBuilder.Settings.COMPOSER.show(elt.getProject()));
        }

        // Clicking this warning opens ComposerConfigurable for editing.
        if (!dataService.isExecutionWellConfigured(true)) {
          return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.exec.not.configured"),
                         (e, elt) -> {
                           PhpUiUtil.editConfigurable(elt.getProject(), new ComposerConfigurable(elt.getProject(), true, false));
                         });
        }

        // getStatus takes no project or file, so every composer.json is shown the same cache
        // status at a given moment.
        final ComposerPackagesCacheStatusProvider.Status status = ComposerPackagesCacheStatusProvider.getInstance().getStatus();

        switch (status) {
          case EMPTY -> {
            return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.custom.packages.empty"));
          }
          case INVALID_JSON -> {
            return getInfo(element, AllIcons.Actions.Pause, PhpBundle.message("composer.json.custom.invalid.json"));
          }
          case COMPOSER -> {
            return getInfo(element, AllIcons.Actions.Checked, PhpBundle.message("composer.json.custom.packages.done"));
          }
          case PACKAGIST -> {
            return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.packagist.packages.done"));
          }
          case REUSED -> {
            return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.packagist.packages.reused"));
          }
          case NOT_DEFINED -> {
            return getInfo(element, AllIcons.General.BalloonWarning12, PhpBundle.message("composer.json.packages.loading.error"));
          }
          case REFRESHING -> {
            return getInfo(element, AllIcons.General.Ellipsis, PhpBundle.message("composer.json.packages.refresh"));
          }
          // Reached only if the status holds a constant that is not listed above.
          default -> throw new IncompatibleClassChangeError();
        }
      }
      else {
        return null;
      }
    }
    else {
      return null;
    }
  }

  /**
   * This overload creates a marker with no click handler, so clicking the icon does nothing; it
   * only shows the tooltip.
   */
  private static @NotNull LineMarkerInfo<@NotNull PsiElement> getInfo(final @NotNull PsiElement element,
                                                                      final @NotNull Icon icon,
                                                                      final @NotNull String message) {
    return getInfo(element, icon, message, null);
  }

  private static @NotNull LineMarkerInfo<@NotNull PsiElement> getInfo(final @NotNull PsiElement element,
                                                                      final @NotNull Icon icon,
                                                                      final @NotNull String message,
                                                                      final @Nullable GutterIconNavigationHandler<PsiElement> navHandler) {
    // The tooltip function ignores its argument and returns the message captured when the marker
    // is built. The range spans the whole key token.
    return new LineMarkerInfo<>(element, element.getTextRange(), icon, s -> message, navHandler, GutterIconRenderer.Alignment.CENTER);
  }
}
