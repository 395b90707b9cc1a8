/*
 * Shows an inline hint after each Composer package entry in a JSON file, giving the installed
 * version and, when known, a newer available version. The collector is called for each PSI element
 * but acts only on JsonProperty elements. It resolves the package name, asks the
 * installed-packages service for the current version and the available-versions service for an
 * update, then places the hint after the property or after its trailing comma. In the settings
 * preview editor it skips the services and shows fixed sample versions instead.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.codeInsight.hints.FactoryInlayHintsCollector;
import com.intellij.codeInsight.hints.InlayHintsSink;
import com.intellij.codeInsight.hints.presentation.InlayPresentation;
import com.intellij.codeInsight.hints.presentation.PresentationFactory;
import com.intellij.codeInsight.hints.settings.InlaySettingsPanel;
import com.intellij.json.JsonElementTypes;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Arrays;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPackageVersionInlayCollector extends FactoryInlayHintsCollector implements DumbAware {

  public ComposerPackageVersionInlayCollector(@NotNull Editor editor) {
    super(editor);
  }

  @Override
  public boolean collect(@NotNull PsiElement element, @NotNull Editor editor, @NotNull InlayHintsSink sink) {
    Project project = element.getProject();
    // Every path returns true, so traversal always continues into the remaining elements and
    // collection never stops early.
    if (!(element instanceof JsonProperty)) return true;

    // A non-null preview key marks the settings preview editor, which has no real Composer project
    // to query, so a sample hint is drawn instead.
    if (InlaySettingsPanel.PREVIEW_KEY.get(editor) != null) {
      JsonProperty jsonProperty = (JsonProperty)element;
      // Only properties whose children are all string literals get the sample hint, such as a name
      // paired with a version string. A property with an object or array value is skipped.
      if (ContainerUtil.all(Arrays.asList(jsonProperty.getChildren()), it -> it instanceof JsonStringLiteral)) {
        addInlay(element, sink, "9.5.*", "9.6.4");
      }
      return true;
    }

    String packageName = getPackageNameByElement(element);
    if (packageName == null) return true;
    ComposerInstalledPackagesService installedPackagesService = ComposerInstalledPackagesService.getInstance(project, element);
    if (installedPackagesService == null) return true;
    String currentVersion = installedPackagesService.getCurrentPackageVersion(packageName);
    // Without an installed version no hint is added at all, even if an update is known.
    if (currentVersion == null) return true;
    ComposerAvailablePackageVersionsService availablePackageVersionsService =
      ComposerAvailablePackageVersionsService.getInstance(project, element);
    if (availablePackageVersionsService == null) return true;
    // May be null, in which case buildInlayText shows only the current version.
    String availableVersion = availablePackageVersionsService.getUpdateAvailableVersion(packageName);

    addInlay(element, sink, currentVersion, availableVersion);

    return true;
  }

  private void addInlay(@NotNull PsiElement element,
                        @NotNull InlayHintsSink sink,
                        String currentVersion,
                        String availableVersion) {
    int offset = getOffset(element);
    sink.addInlineElement(offset, true, formatHintPresentation(buildInlayText(currentVersion, availableVersion)), false);
  }

  /**
   * For example, current "9.5.*" and available "9.6.4" give "9.5.*, " followed by the bundle
   * message formatted with "9.6.4". With a null available version the result is just "9.5.*".
   */
  private static @NotNull String buildInlayText(@NotNull String currentVersion, @Nullable String availableVersion) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append(currentVersion);

    if (availableVersion != null) {
      stringBuilder.append(", ");
      stringBuilder.append(PhpBundle.message("framework.composer.package.version.available.0", availableVersion));
    }
    return stringBuilder.toString();
  }

  /**
   * The hint goes after the comma when one directly follows, so it does not split the value from
   * its separator. For example, a property ending at 40 with a comma spanning 40 to 41 gives
   * offset 41.
   */
  private static int getOffset(@NotNull PsiElement element) {
    int offset = element.getTextRange().getEndOffset();

    PsiElement nextSibling = element.getNextSibling();
    if (nextSibling instanceof LeafPsiElement &&
        ((LeafPsiElement)nextSibling).getElementType() == JsonElementTypes.COMMA) {
      offset = nextSibling.getTextRange().getEndOffset();
    }
    return offset;
  }

  private @NotNull InlayPresentation formatHintPresentation(@NotNull String message) {
    PresentationFactory factory = getFactory();
    InlayPresentation presentation =
      factory.withTooltip(PhpBundle.message("hint.text.installed.version"), factory.roundWithBackground(factory.smallText(message)));
    return presentation;
  }

  /**
   * Walks up from element, itself included because the strict flag is false, to the nearest
   * JsonProperty and asks ComposerConfigUtils for its package name. Returns null when there is no
   * enclosing property or no name.
   */
  @Contract("null -> null")
  private static @Nullable String getPackageNameByElement(@Nullable PsiElement element) {
    if (element == null) return null;
    JsonProperty jsonValue = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
    if (jsonValue == null) return null;
    String packageName = ComposerConfigUtils.getPackageName(jsonValue);
    if (packageName == null) return null;
    return packageName;
  }
}
