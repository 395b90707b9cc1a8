/*
 * Holds a Composer package's name, versions, description and optional download, star, home-page
 * and sources data. Converts packages to and from a one-line form of name, comma-separated
 * versions and description, joined by SEPARATOR. loadPackages parses lines through readPackage,
 * and addVersions merges another record into this one. VERSIONS_COMPARATOR orders version strings
 * newest first.
 */
package com.jetbrains.php.composer.addDependency;

import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.json.PhpComposerJsonCompletionContributor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerPackage {
  /**
   * This must not occur inside a name, version or description, or readPackage will not find
   * exactly three parts and will throw.
   */
  private static final String SEPARATOR = ":::::";

  /**
   * Null strings become empty, both sides are normalized and split on dots, and corresponding
   * segments are compared. Numeric segments compare in descending order and sort ahead of
   * non-numeric ones. For example, normalized forms 1.10 and 1.9 give -10 + 9 = -1 at the second
   * segment, so 1.10 comes first.
   */
  public static final Comparator<String> VERSIONS_COMPARATOR = (o1, o2) -> {
    o1 = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.normalizeVersion(StringUtil.notNullize(o1));
    o2 = PhpComposerJsonCompletionContributor.PhpComposerPackageVersionsProvider.normalizeVersion(StringUtil.notNullize(o2));

    List<String> versions1 = StringUtil.split(o1, ".");
    List<String> versions2 = StringUtil.split(o2, ".");
    for (int i = 0; i < Math.min(versions1.size(), versions2.size()); i++) {
      String v1 = versions1.get(i).trim();
      String v2 = versions2.get(i).trim();
      if (!v1.equals(v2)) {
        int e1 = -1;
        int e2 = -1;
        try {
          e1 = Integer.parseInt(v1);
        }
        catch (NumberFormatException ignored) {
        }
        try {
          e2 = Integer.parseInt(v2);
        }
        catch (NumberFormatException ignored) {
        }
        // The value -1 marks a segment that failed to parse as an integer.
        if (e1 == -1 && e2 == -1) {
          return -v1.compareTo(v2); //strings, covers not normalized versions (f.e. 'dev-master')
        }
        if (e1 != -1 && e2 == -1) {
          return -1;
        }
        if (e1 == -1) {
          return 1;
        }
        else if (e1 != e2) {
          return -e1 + e2;
        }
      }
    }
    // When all shared segments are equal, the longer version comes first. For example, 2.0.1
    // against 2.0 gives -3 + 2 = -1.
    return -versions1.size() + versions2.size();
  };

  private final String myName;
  private final List<String> myVersions;
  /**
   * This is not final because addVersions can replace it with a longer description.
   */
  private String myDescription;

  private final String myHomePage;
  private final String mySources;
  private final long myDownloads;
  private final long myStars;

  /**
   * Download and star counts are zero here, and the home page and sources are null.
   */
  public ComposerPackage(@NonNls @NotNull String name, @NotNull List<String> versions, @NonNls @NotNull String description) {
    this(name, versions, description, 0, 0, null, null);
  }
  
  public ComposerPackage(@NonNls @NotNull String name,
                         @NotNull List<String> versions,
                         @NonNls @NotNull String description,
                         long downloads,
                         long stars,
                         @NonNls @Nullable String homePage,
                         @NonNls @Nullable String sources) {
    myName = name;
    myVersions = versions;
    myDescription = description;
    myDownloads = downloads;
    myStars = stars;
    myHomePage = homePage;
    mySources = sources;
  }

  /**
   * The name doubles as the description, and the version list is the immutable empty list.
   */
  public ComposerPackage(@NonNls @NotNull String name) {
    this(name, Collections.emptyList(), name);
  }

  public String getName() {
    return myName;
  }

  public List<String> getVersions() {
    return myVersions;
  }

  public String getDescription() {
    return myDescription;
  }

  public long getDownloads() {
    return myDownloads;
  }

  public long getStars() {
    return myStars;
  }

  @Nullable
  public String getHomePage() {
    return myHomePage;
  }
  
  public String getSources() {
    return mySources;
  }

  @Override
  @NonNls
  public String toString() {
    return "ComposerPackage{" +
           "myName='" + myName + '\'' +
           ", myVersions=" + myVersions +
           ", myDescription='" + myDescription + '\'' +
           '}';
  }

  /**
   * Only the name, versions and description are written; the counts and links are dropped. For
   * example, "a/b" with versions 1.0 and 2.0 and description "D" becomes "a/b ::::: 1.0, 2.0 :::::
   * D".
   */
  public static String writePackage(ComposerPackage aPackage) {
    final StringBuilder sb = new StringBuilder();
    sb.append(aPackage.getName());
    sb.append(" ").append(SEPARATOR).append(" ");
    boolean first = true;
    for (String s : aPackage.getVersions()) {
      if (!first) {
        sb.append(", ");
      }
      first = false;
      sb.append(s);
    }
    sb.append(" ").append(SEPARATOR).append(" ");
    sb.append(aPackage.getDescription());
    return sb.toString();
  }

  /**
   * Throws InvalidDataException if the line does not split into exactly three parts, the trimmed
   * name is empty, or the version part splits into nothing. Versions are trimmed, and those left
   * empty are dropped. The result has no counts or links.
   */
  private static ComposerPackage readPackage(final String line) throws InvalidDataException {
    final List<String> split = StringUtil.split(line, SEPARATOR);
    if (split.size() != 3) {
      throw new InvalidDataException(
        PhpBundle.message("framework.composer.expected.name.0.versions.0.description.got.1", SEPARATOR, line));
    }
    final String name = split.get(0).trim();
    if (name.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.empty.package.name.in.0", line));
    }
    final String description = split.get(2).trim();
    final List<String> versions = StringUtil.split(split.get(1), ",");
    if (versions.isEmpty()) {
      throw new InvalidDataException(PhpBundle.message("framework.composer.no.package.versions.in.0", line));
    }
    final List<String> versionsList = new ArrayList<>(versions.size());
    for (String v : versions) {
      v = v.trim();
      if (!v.isEmpty()) {
        versionsList.add(v);
      }
    }
    return new ComposerPackage(name, versionsList, description);
  }

  /**
   * Keeps the order of the lines. The first malformed line throws, and the packages read before it
   * are discarded.
   */
  public static List<ComposerPackage> loadPackages(String[] lines) throws InvalidDataException {
    final List<ComposerPackage> result = new ArrayList<>(lines.length);
    for (final String line : lines) {
      result.add(readPackage(line));
    }
    return result;
  }

  /**
   * Appends versions not yet present to this package's own list in place, so that list must be
   * modifiable, like the one readPackage builds. The longer description wins, and on a tie the
   * current one is kept.
   */
  public void addVersions(ComposerPackage aPackage) {
    for (String s : aPackage.getVersions()) {
      if (!myVersions.contains(s)) {
        myVersions.add(s);
      }
    }
    if (aPackage.getDescription().length() > getDescription().length()) {
      myDescription = aPackage.getDescription();
    }
  }

  /**
   * The default version label comes from the resource bundle.
   */
  @NlsSafe
  public static String getDefaultVersion() {
    return PhpBundle.message("framework.composer.package.default.version");
  }
}
