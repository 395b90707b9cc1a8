/*
 * Stores the PHP debugger's step-filter settings for each project in php.xml: two flags, for
 * skipping magic methods and constructors, plus lists of skipped function names and file paths.
 * The platform serializer reads and writes the nested State through its annotated getters and
 * setters. The transient getters hand callers the live lists, while the serialized getters return
 * copies, and file paths pass through PhpConfigurationUtil in both directions. loadState swaps in
 * a whole new State object.
 */
package com.jetbrains.php.debug.stepFilters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.Transient;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "PhpStepFilterConfiguration", storages = {@Storage("php.xml")})
public class PhpStepFiltersConfiguration implements PersistentStateComponent<PhpStepFiltersConfiguration.State> {
  // A fresh State skips nothing; loadState replaces this reference, so a State fetched earlier
  // does not see values loaded later.
  private State myState = new State();

  public static PhpStepFiltersConfiguration getInstance(@NotNull Project project) {
    // Project-level service, so each open project has its own filters.
    return project.getService(PhpStepFiltersConfiguration.class);
  }

  public static class State {
    private boolean mySkipMagicMethods = false;
    private boolean mySkipConstructors = false;
    private List<String> mySkippedFunctions = new ArrayList<>();
    private List<String> mySkippedFiles = new ArrayList<>();

    @Attribute("skip_magic_methods")
    public boolean isSkipMagicMethods() {
      return mySkipMagicMethods;
    }

    public void setSkipMagicMethods(boolean val) {
      mySkipMagicMethods = val;
    }

    @Attribute("skip_constructors")
    public boolean isSkipConstructors() {
      return mySkipConstructors;
    }

    public void setSkipConstructors(boolean val) {
      mySkipConstructors = val;
    }

    /**
     * Gives the same result as a fresh State, but the lists become Collections.emptyList(), which
     * cannot be modified; after this call they must be replaced through the setters rather than
     * changed in place.
     */
    public void setEmptyFilter() {
      setSkippedFunctions(Collections.emptyList());
      setSkipMagicMethods(false);
      setSkipConstructors(false);
      setSkippedFiles(Collections.emptyList());
    }

    /**
     * Excluded from XML; returns the live list, so edits made by callers change the state
     * directly.
     */
    @Transient
    @NotNull
    public List<String> getSkippedFunctions() {
      return mySkippedFunctions;
    }

    public void setSkippedFunctions(List<String> skippedFunctions) {
      mySkippedFunctions = skippedFunctions;
    }

    /**
     * Written as a skipped_functions element holding one skipped_function element per entry, with
     * the entry in its name attribute; returns a copy of the list.
     */
    @XCollection(propertyElementName = "skipped_functions", elementName = "skipped_function", valueAttributeName = "name")
    public List<String> getSerializedIgnoredFunctions() {
      return new ArrayList<>(mySkippedFunctions);
    }

    @XCollection(propertyElementName = "skipped_files", elementName = "skipped_file", valueAttributeName = "file")
    public List<String> getSerializedIgnoredFiles() {
      // Each stored path goes through serializePath on save, and setSerializedIgnoredFiles applies
      // deserializePath on load, so the in-memory list always holds the deserialized form.
      return mySkippedFiles.stream().map(PhpConfigurationUtil::serializePath).collect(Collectors.toCollection(ArrayList::new));
    }

    public void setSerializedIgnoredFiles(List<String> ignoredFiles) {
      mySkippedFiles = ignoredFiles.stream().map(PhpConfigurationUtil::deserializePath).collect(Collectors.toCollection(ArrayList::new));
    }

    public void setSerializedIgnoredFunctions(List<String> ignoredFunctions) {
      // Keeps the given list as it is, unlike the file list, which is mapped into a new ArrayList.
      mySkippedFunctions = ignoredFunctions;
    }

    public boolean isNothingToSkip() {
      // True only when both flags are false and both lists are empty, as in a freshly created
      // State.
      return !mySkipMagicMethods && !mySkipConstructors && mySkippedFunctions.isEmpty() && mySkippedFiles.isEmpty();
    }

    @Transient
    @NotNull
    public List<String> getSkippedFiles() {
      return mySkippedFiles;
    }

    public void setSkippedFiles(List<String> skippedFiles) {
      mySkippedFiles = skippedFiles;
    }
  }

  @Override
  @NotNull
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }
}
