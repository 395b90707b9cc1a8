/*
 * Supplies quick documentation, taken from Packagist, for package names that are used as keys in
 * the package sections of composer.json. hasDocumentationFor decides whether an element qualifies,
 * and getUrls turns the enclosing property name into a Packagist page URL.
 * fetchExternalDocumentation returns a placeholder at once while a pooled thread downloads the
 * package data and builds an HTML summary. updateQuickDoc then swaps the placeholder out of the
 * open documentation popup on the UI thread. For completion entries, a throwaway composer.json is
 * parsed so that the lookup item gets a real property key element to document.
 */
package com.jetbrains.php.composer.json;

import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.QuickDocUtil;
import com.intellij.icons.AllIcons;
import com.intellij.json.JsonLanguage;
import com.intellij.json.JsonUtil;
import com.intellij.json.psi.JsonFile;
import com.intellij.json.psi.JsonObject;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonPsiUtil;
import com.intellij.json.psi.JsonValue;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.lang.documentation.ExternalDocumentationProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiManager;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.composer.addDependency.ComposerPackagesUtil;
import com.jetbrains.php.composer.json.cache.ComposerPackagesCache;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ComposerJsonDocumentationProvider implements DocumentationProvider, ExternalDocumentationProvider {
  /**
   * Non-breaking space placed between the package name, the icons and the counters on the header
   * line.
   */
  public static final @NlsSafe String NBSP = "&nbsp;";
  /**
   * Marker returned as the first documentation text; updateQuickDoc later replaces every
   * occurrence of it in the popup text by plain string substitution.
   */
  public static final @NlsSafe String PLACE_HOLDER = "<place>";

  @Override
  public @Nullable List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
    // The element is tried first, and the original element is consulted only when the element
    // yields no URL.
    List<String> result = null;
    if (element != null) result = getUrls(element);
    if (result == null && originalElement != null) result = getUrls(originalElement);
    return result;
  }

  public @Nullable List<String> getUrls(PsiElement element) {
    JsonProperty jsonProperty = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
    // A one-item list comes back only when the element passes hasDocumentationFor and has an
    // enclosing property; for example, a key "vendor/pkg" gives the Packagist base URL with
    // "vendor/pkg" appended.
    if (hasDocumentationFor(element) && jsonProperty != null) {
      return Collections.singletonList("https://packagist.org/packages/" + jsonProperty.getName());
    }
    return null;
  }

  @Override
  public @Nls @Nullable String fetchExternalDocumentation(Project project, PsiElement element, List<String> docUrls, boolean onHover) {
    // The package info is loaded in the background; the placeholder is replaced in the shown doc once it arrives
    ApplicationManager.getApplication().executeOnPooledThread(
      () -> {
        // On an IOException nothing is posted, so the popup keeps showing the bare placeholder.
        try {
          // The package name is recovered by stripping the prefix that getUrls added, so only the
          // first URL in the list is used.
          ComposerPackage composerPackage =
            ComposerPackagesUtil.getPackagistPackage(StringUtil.trimStart(docUrls.get(0), "https://packagist.org/packages/"));

          StringBuilder docBuilder = new StringBuilder();
          docBuilder.append("<div class='definition'><pre>");
          docBuilder.append(StringUtil.escapeXmlEntities(composerPackage.getName()));
          docBuilder.append(NBSP);
          docBuilder.append("<span class='grayed'>");
          appendImage(docBuilder, "/plugins/downloads.svg");
          // Download and star counts are shortened by format before they are shown.
          docBuilder.append(NBSP).append(format(composerPackage.getDownloads()));
          docBuilder.append(NBSP);
          appendImage(docBuilder, "/plugins/rating.svg");
          docBuilder.append(NBSP).append(format(composerPackage.getStars()));
          docBuilder.append("</span>");
          docBuilder.append("</pre></div>");

          String description = composerPackage.getDescription();
          // The description, homepage and sources blocks are each added only when non-blank, and
          // all text taken from the package is XML-escaped.
          if (!StringUtil.isEmptyOrSpaces(description)) {
            docBuilder.append("<div class='content'>").append(StringUtil.escapeXmlEntities(description)).append("</div>");
          }
          String homePage = composerPackage.getHomePage();
          if (!StringUtil.isEmptyOrSpaces(homePage)) {
            docBuilder.append("<div class='content'>");
            appendLink(docBuilder, homePage, "Homepage");
            docBuilder.append("</div>");
          }
          String source = composerPackage.getSources();
          if (!StringUtil.isEmptyOrSpaces(source)) {
            docBuilder.append("<div class='content'>");
            appendLink(docBuilder, source, "Sources");
            docBuilder.append("</div>");
          }
          String doc = docBuilder.toString();
          updateQuickDoc(element, doc);
        }
        catch (IOException ignored) {
        }
      }
    );
    // This returns before the background task finishes, so the popup first shows only the
    // placeholder.
    return PLACE_HOLDER;
  }

  private static void updateQuickDoc(@NotNull PsiElement element, @NotNull @NlsSafe String placeHolderText) {
    // Runs on the UI thread and does nothing if the project has been disposed or no documentation
    // popup is open.
    UIUtil.invokeLaterIfNeeded(() -> {
      Project project = element.getProject();
      if (project.isDisposed()) return;
      DocumentationComponent component = QuickDocUtil.getActiveDocComponent(project);
      if (component != null) {
        String text = component.getText();
        if (text != null) {
          // If the text no longer holds the placeholder, the replacement leaves it as it is.
          component.replaceText(text.replace(PLACE_HOLDER, placeHolderText), element);
        }
      }
    });
  }

  /**
   * Values below one million are shown in thousands and larger ones in millions, with at most one
   * decimal; for example, 1500 gives "1.5K" and 2340000 gives "2.3M".
   */
  private static String format(long value) {
    return value < 1000000 ? new DecimalFormat("###.#K").format(value / 1000.0) : new DecimalFormat("###.#M").format(value / 1000000.0);
  }

  private static void appendImage(@NotNull StringBuilder builder, @NotNull String path) {
    builder.append("<img src=\"").append(getIconUrl(path)).append("\"/>");
  }

  private static void appendLink(@NotNull StringBuilder builder, @NotNull String link, @NotNull String linkText) {
    builder.append("<a href=\"").append(StringUtil.escapeXmlEntities(link)).append("\">")
      .append(StringUtil.escapeXmlEntities(linkText)).append("</a>");
  }

  private static @Nullable String getIconUrl(String icon) {
    String imgURL = null;
    // The leading slash is trimmed because ClassLoader.getResource takes a path without one; the
    // result is null if the icon is missing or its URL cannot be formed.
    URL resource = AllIcons.class.getClassLoader().getResource(StringUtil.trimStart(icon, "/"));
    try {
      imgURL = resource != null ? resource.toURI().toURL().toExternalForm() : null;
    }
    catch (Exception ignored) {
    }

    return imgURL;
  }

  @Override
  public @Nullable PsiElement getDocumentationElementForLookupItem(final PsiManager psiManager, Object object, PsiElement element) {
    // Only completion items that are Composer packages get a documentation element, and a null
    // manager or project also gives null.
    if (object instanceof ComposerPackage) {
      final Project project = psiManager != null ? psiManager.getProject() : null;
      return project != null ? generateElement(project, ((ComposerPackage)object).getName()) : null;
    }
    return null;
  }

  private static @Nullable PsiElement generateElement(@NotNull Project project, @NotNull String entry) {
    // Builds text such as {"require": {"vendor/pkg":"*"}} and parses it as composer.json, then
    // returns the key element of the package property so that the other methods can treat it like
    // a key in a real file.
    @NonNls String text = "{\"require\": {" + StringUtil.wrapWithDoubleQuote(entry) + ":\"*\"}}";
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("composer.json", JsonLanguage.INSTANCE, text);
    JsonObject jsonObject = JsonUtil.getTopLevelObject((JsonFile)file);
    if (jsonObject == null) return null;
    JsonProperty require = jsonObject.findProperty("require");
    if (require == null) return null;
    // The cast assumes the require value is an object, which holds for the generated text.
    if (require.getValue() != null) {
      JsonProperty property = ((JsonObject)require.getValue()).findProperty(entry);
      return property != null ? property.getNameElement() : null;
    }
    else {
      return null;
    }
  }

  @Override
  public boolean canPromptToConfigureDocumentation(PsiElement element) {
    return false;
  }

  @Override
  public void promptToConfigureDocumentation(PsiElement element) {
  }

  @Override
  public boolean hasDocumentationFor(final PsiElement element,
                                     final PsiElement originalElement) {
    // The original element is checked first, and either one qualifying is enough.
    return hasDocumentationFor(originalElement) || hasDocumentationFor(element);
  }

  private static boolean hasDocumentationFor(@Nullable PsiElement originalElement) {
    if (originalElement == null) return false;
    JsonProperty jsonProperty = PhpPsiUtil.getParentOfClass(originalElement, JsonProperty.class);
    JsonValue jsonValue = PhpPsiUtil.getParentOfClass(originalElement, false, JsonValue.class);
    // True only for an element that is inside composer.json and inside a package section, whose
    // enclosing property is named after a package known to ComposerPackagesCache, and whose
    // enclosing JSON value is that property's key; hovering a version string therefore yields
    // nothing.
    return PhpComposerJsonUtils.insideComposerJson(originalElement) && PhpComposerJsonUtils.insidePackagesSection(originalElement) &&
           jsonProperty != null &&
           ComposerPackagesCache.getPackageNames().contains(jsonProperty.getName()) && jsonValue != null &&
           JsonPsiUtil.isPropertyKey(jsonValue);
  }
}
