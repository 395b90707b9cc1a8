/*
 * Adds a settings gutter icon to package-name keys in composer.json package sections.
 * getLineMarkerInfo accepts a leaf token only if it lies in composer.json, inside one of the
 * package sections and inside a property key. A key equal to "php" in any case opens the PHP
 * settings. Any other key is matched against the framework package of registered
 * PackageComposerConfigClient extensions, and clicking opens that client's settings; with no match
 * it returns null.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.actions.log.ComposerLogMessageBuilder;
import com.jetbrains.php.composer.configData.ComposerConfigClient;
import com.jetbrains.php.composer.configData.PackageComposerConfigClient;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class ComposerOpenSettingsLineMarkerProvider implements LineMarkerProvider {

  @NonNls private static final String PHP = "php";

  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull final PsiElement element) {
    // Only leaf tokens pass, so a key gets one marker rather than one for each enclosing non-leaf
    // node.
    if (!(element instanceof LeafPsiElement)) return null;
    if (!PhpComposerJsonUtils.insideComposerJson(element.getContainingFile())) return null;
    if (!PhpComposerJsonUtils.insidePackagesSection(element) || !
      PhpComposerJsonUtils.insidePropertyKey(element)) return null;

    // Quotes are stripped before the case-insensitive compare, so a key token "PHP" with its
    // quotes still matches.
    if (StringUtil.equalsIgnoreCase(StringUtilRt.unquoteString(element.getText()), PHP)) {
      return new LineMarkerInfo<>(element,
                           element.getTextRange(),
                           AllIcons.General.Settings,
                           psiElement -> PhpBundle.message("composer.json.open.tool.settings.intention"),
                           (mouseEvent, elt) -> ComposerLogMessageBuilder.Settings.PHP.show(elt.getProject()),
                           GutterIconRenderer.Alignment.LEFT);
    }

    // Find a framework client whose package matches this requirement key
    PackageComposerConfigClient configClient = (PackageComposerConfigClient)ComposerConfigClient.EP_NAME.getExtensionList().stream().filter(
      PackageComposerConfigClient.class::isInstance).filter(e -> ((PackageComposerConfigClient)e).getFrameworkPackage()
                                             .equals(StringUtilRt.unquoteString(element.getText())))
      .findAny().orElse(null);
    // A client that matches but has no settings gives no marker. If several clients share the
    // package, findAny does not fix which one is used.
    if (configClient == null || configClient.getSettings() == null) return null;
    ComposerLogMessageBuilder.Settings settings = configClient.getSettings();

    // The settings object fetched here is captured by the click handler, so a click uses the value
    // found when the marker was built.
    return new LineMarkerInfo<>(element,
                    element.getTextRange(),
                    AllIcons.General.Settings,
                    psiElement -> PhpBundle.message("composer.json.open.tool.settings.intention"),
                    (mouseEvent, elt) -> settings.show(elt.getProject()),
                    GutterIconRenderer.Alignment.LEFT);
  }
}
