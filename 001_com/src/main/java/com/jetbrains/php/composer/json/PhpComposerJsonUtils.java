/*
 * Predicates that place a PSI element within the structure of composer.json. Most climb the chain
 * of enclosing JsonProperty nodes and test their names against fixed section-name lists. Others
 * tell key string literals from value literals. The line marker provider combines
 * insideComposerJson, insidePackagesSection and insidePropertyKey to limit its work to package
 * keys.
 */
package com.jetbrains.php.composer.json;

import com.intellij.json.JsonDialectUtil;
import com.intellij.json.psi.JsonArray;
import com.intellij.json.psi.JsonProperty;
import com.intellij.json.psi.JsonStringLiteral;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpComposerJsonUtils {

  @NonNls
  private static final List<String> PACKAGES_SECTIONS =
    List.of("require", "require-dev", "suggest", "replace", "conflict", "provide");

  @NonNls
  private static final List<String> PSR_SECTIONS = List.of("psr-0", "psr-4");

  @NonNls
  private static final List<String> AUTOLOAD_SECTIONS = List.of("autoload", "autoload-dev");

  /**
   * Autoload sections plus the listed names. Any enclosing property with one of these names
   * satisfies insideFilesSupportedSections.
   */
  @NonNls
  private static final List<String> FILE_SUPPORTED_SECTIONS = ContainerUtil.concat(
    AUTOLOAD_SECTIONS, List.of("scripts", "readme", "include-path", "bin", "vendor-dir",
                               "bin-dir", "data-dir", "cache-dir", "cache-files-dir",
                               "cache-repo-dir", "target-dir", "cache-vcs-dir", "archive-dir",
                               "archive", "capath", "cafile"));

  public static boolean insideComposerJson(@NotNull PsiElement element) {
    PsiFile file = element.getContainingFile();
    // Both the standard JSON dialect and the exact, case-sensitive file name "composer.json" are
    // required.
    return JsonDialectUtil.isStandardJson(element) && file != null && "composer.json".equals(file.getName());
  }

  public static boolean insidePackagesSection(@Nullable PsiElement element) {
    // The non-strict lookup lets the element itself be the entry. Only the next enclosing property
    // is checked as the section, not all ancestors. Example: for a token in the key of {"require":
    // {"vendor/pkg": "^1.0"}}, packageEntry is the vendor/pkg property and section is "require".
    JsonProperty packageEntry = PhpPsiUtil.getParentOfClass(element, false, JsonProperty.class);
    final JsonProperty section = PhpPsiUtil.getParentOfClass(packageEntry, JsonProperty.class);
    return section != null && PACKAGES_SECTIONS.contains(section.getName());
  }

  public static boolean insideAutoLoadSection(@Nullable PsiElement e) {
    return insideSection(e, AUTOLOAD_SECTIONS);
  }

  public static boolean insidePsrSection(@Nullable PsiElement e) {
    return insideSection(e, PSR_SECTIONS);
  }

  public static boolean insideLicenseSection(@Nullable PsiElement e) {
    return insideSection(e, "license");
  }

  public static boolean insideStabilitySection(@Nullable PsiElement e) {
    return insideSection(e, "minimum-stability");
  }

  public static boolean insideScriptsSection(@Nullable PsiElement e) {
    return insideSection(e, "scripts");
  }

  /**
   * Climbs all enclosing properties, starting from the nearest one. A token under "autoload" →
   * "psr-4" → some key therefore matches "autoload" as well as "psr-4".
   */
  public static boolean insideSection(@Nullable PsiElement e, @NonNls @NotNull String name) {
    JsonProperty parent = PhpPsiUtil.getParentOfClass(e, JsonProperty.class);
    while (parent != null) {
      if (name.equals(parent.getName())) return true;
      parent = PhpPsiUtil.getParentOfClass(parent, JsonProperty.class);
    }
    return false;
  }

  /**
   * Uses the same climb with an endsWith test, so the suffix "-dev" matches both "require-dev" and
   * "autoload-dev".
   */
  public static boolean insideSectionWithSuffix(@Nullable PsiElement e, @NonNls @NotNull String suffix) {
    JsonProperty parent = PhpPsiUtil.getParentOfClass(e, JsonProperty.class);
    while (parent != null) {
      if (StringUtil.endsWith(parent.getName(), suffix)) return true;
      parent = PhpPsiUtil.getParentOfClass(parent, JsonProperty.class);
    }
    return false;
  }

  private static boolean insideSection(@Nullable PsiElement e, @NotNull List<String> names) {
    JsonProperty parent = PhpPsiUtil.getParentOfClass(e, JsonProperty.class);
    while (parent != null) {
      if (names.contains(parent.getName())) return true;
      parent = PhpPsiUtil.getParentOfClass(parent, JsonProperty.class);
    }
    return false;
  }

  /**
   * Files are allowed everywhere except under psr-0 or psr-4 inside an autoload section. For
   * example, a value under autoload.files passes, but one under autoload.psr-4 does not.
   */
  public static boolean allowFiles(@Nullable PsiElement e) {
    if (insideAutoLoadSection(e)) {
      return !insidePsrSection(e);
    }
    return true;
  }

  public static boolean insideFilesSupportedSections(@Nullable PsiElement e) {
    if (e == null) return false;
    // Keys are excluded, so only keys' values and array items inside these sections count.
    return insideSection(e, FILE_SUPPORTED_SECTIONS) && !insidePropertyKey(e);
  }

  /**
   * A literal is a value when it is its property's value or an array element. A key literal, or
   * one with any other parent, is not a value.
   */
  static boolean isValueLiteral(@NotNull JsonStringLiteral literal) {
    PsiElement parent = literal.getParent();
    return parent instanceof JsonProperty ? literal.equals(((JsonProperty)parent).getValue()) :
           parent instanceof JsonArray;
  }

  public static boolean isKeyLiteral(@Nullable JsonStringLiteral literal) {
    if (literal == null) return false;
    PsiElement parent = literal.getParent();
    // This is not the negation of isValueLiteral. A literal whose parent is neither a property nor
    // an array also counts as a key.
    return parent instanceof JsonProperty ? literal.equals(((JsonProperty)parent).getNameElement()) :
           !(parent instanceof JsonArray);
  }

  public static boolean insidePropertyKey(@Nullable PsiElement e) {
    if (e == null) return false;

    // The non-strict lookup finds the string literal whether e is the literal itself or a token
    // inside it. The key test below matches isKeyLiteral.
    JsonStringLiteral literal = PhpPsiUtil.getParentOfClass(e, false, JsonStringLiteral.class);
    PsiElement parent = literal != null ? literal.getParent() : null;
    return parent instanceof JsonProperty ? literal.equals(((JsonProperty)parent).getNameElement()) :
           !(parent instanceof JsonArray);
  }
}
