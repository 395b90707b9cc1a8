/*
 * Adds a gutter icon on the key of a dependency entry in the current composer.json when the
 * per-config versions service records a newer version for that package. The markers read the map
 * filled by the update availability service, so they appear once it restarts highlighting of the
 * file. Clicking the icon runs an update action for that single package.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.json.psi.JsonProperty;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.actions.ComposerUpdatePackageAction;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import org.jetbrains.annotations.NotNull;

public final class ComposerUpdateLineMarkerProvider implements LineMarkerProvider {

  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    // Markers attach to leaf elements only, so each property key yields one marker rather than one
    // per enclosing PSI level.
    if (!(element instanceof LeafPsiElement)) {
      return null;
    }

    if (!ComposerConfigUtils.belongsToCurrentComposerJson(element)) {
      return null;
    }

    JsonProperty property = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
    // Only the key token of the property qualifies; value tokens and other leaves get no marker.
    if (!ComposerConfigUtils.isPropertyKey(element, property)) {
      return null;
    }

    String packageName = ComposerConfigUtils.getPackageName(property);
    if (packageName == null) {
      return null;
    }

    ComposerAvailablePackageVersionsService packageVersionsService =
      ComposerAvailablePackageVersionsService.getInstance(element.getProject(), element);
    // No service, or no recorded version for the package, means no update is known.
    if (packageVersionsService == null || packageVersionsService.getUpdateAvailableVersion(packageName) == null) {
      return null;
    }

    return new ComposerUpdateLineMarkerInfo(element, packageName);
  }

  private static final class ComposerUpdateLineMarkerInfo extends LineMarkerInfo<PsiElement> {
    private final @NotNull String myPackageName;

    private ComposerUpdateLineMarkerInfo(@NotNull PsiElement element, @NotNull String packageName) {
      // The tooltip names the package; the navigation handler is null because clicks are handled
      // by the renderer's action.
      super(element,
            element.getTextRange(),
            AllIcons.Nodes.UpLevel,
            e -> PhpBundle.message("tooltip.update", packageName),
            null,
            GutterIconRenderer.Alignment.CENTER);

      myPackageName = packageName;
    }

    @Override
    public GutterIconRenderer createGutterRenderer() {
      // Each call to getClickAction builds a fresh action bound to this marker's package.
      return new LineMarkerGutterIconRenderer<>(this) {
        @Override
        public AnAction getClickAction() {
          return new ComposerUpdatePackageAction(myPackageName);
        }

        @Override
        public boolean isNavigateAction() {
          // Marks the icon as clickable so the click action is offered.
          return true;
        }
      };
    }
  }
}
