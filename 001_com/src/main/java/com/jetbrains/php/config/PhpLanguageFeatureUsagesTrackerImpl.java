/*
 * Records, for each project location hash, which PHP language features have been used, and saves
 * that record as XML through the platform's persistent state mechanism. Sets are created lazily,
 * and callers receive the stored set itself, so anything they add appears in the next getState.
 * loadState merges saved data into the existing sets instead of replacing them.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpLanguageFeatureUsagesStatistics", storages = @Storage("$CACHE_FILE$"))
public final class PhpLanguageFeatureUsagesTrackerImpl implements PersistentStateComponent<Element>, PhpLanguageFeatureUsagesTracker {
  /**
   * Maps project hash to set of language features that were used previously.
   */
  private final Map<String, EnumSet<PhpLanguageFeature>> myUsedFeatures = new ConcurrentHashMap<>();

  @NotNull
  @Override
  public EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull Project project) {
    return getUsedFeatures(project.getLocationHash());
  }

  @NotNull
  private EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull String hash) {
    // computeIfAbsent returns the set already in the map, so later additions reach the instance
    // that getState iterates.
    return myUsedFeatures.computeIfAbsent(hash, key -> EnumSet.noneOf(PhpLanguageFeature.class));
  }

  @Nullable
  @Override
  public Element getState() {
    // For example, a hash with two recorded features becomes one project element with a hash
    // attribute, holding two feature elements, each carrying the enum constant name.
    Element state = new Element("state");

    for (Map.Entry<String, EnumSet<PhpLanguageFeature>> entry : this.myUsedFeatures.entrySet()) {
      Element project = new Element("project");

      project.setAttribute("hash", entry.getKey());

      for (PhpLanguageFeature feature : entry.getValue()) {
        Element usedFeature = new Element("feature");

        usedFeature.setAttribute("name", feature.name());

        project.addContent(usedFeature);
      }

      state.addContent(project);
    }

    return state;
  }

  @Override
  public void loadState(@NotNull Element element) {
    // Children are matched by position, not by tag name; only the hash attribute decides whether
    // an entry is read.
    for (Element project : element.getChildren()) {
      Attribute hashAttribute = project.getAttribute("hash");
      if (hashAttribute == null) {
        // Malformed data, silently skip
        continue;
      }

      // Reusing the existing set keeps features already recorded in memory for this hash.
      EnumSet<PhpLanguageFeature> usedFeatures = this.getUsedFeatures(hashAttribute.getValue());

      for (Element usedFeature : project.getChildren()) {
        Attribute nameAttribute = usedFeature.getAttribute("name");
        if (nameAttribute == null) {
          // Malformed data, silently skip
          continue;
        }

        // valueOf throws IllegalArgumentException for names with no matching constant; only that
        // feature is dropped, and the project's other features still load.
        try {
          // Can throw exception for nonexistent or deleted enum types
          usedFeatures.add(PhpLanguageFeature.valueOf(nameAttribute.getValue()));
        } catch (IllegalArgumentException ignored) {
        }
      }
    }
  }
}
