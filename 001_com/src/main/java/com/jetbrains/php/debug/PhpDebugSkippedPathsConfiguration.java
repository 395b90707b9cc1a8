package com.jetbrains.php.debug;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.XCollection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The project's local files and folders that debug connections are not accepted for: a script under one of them is let run
 * to its end without a session, and the user is told so when "notify" is on.
 */
@com.intellij.openapi.components.State(name = "PhpDebugSkippedPaths", storages = {@Storage("php.xml")})
public class PhpDebugSkippedPathsConfiguration implements PersistentStateComponent<PhpDebugSkippedPathsConfiguration.State> {
  private State myState = new State();

  public static PhpDebugSkippedPathsConfiguration getInstance(@NotNull Project project) {
    return project.getService(PhpDebugSkippedPathsConfiguration.class);
  }

  public static class State {
    /**
     * On by default, so skipped connections are reported until the user turns it off.
     */
    private boolean myNotify = true;
    /**
     * Starts empty, and an empty list makes isUnderSkippedPath return false before any path
     * mapping is done.
     */
    private List<String> mySkippedFiles = new ArrayList<>();

    @Attribute("notify")
    public boolean isNotify() {
      return myNotify;
    }

    public void setNotify(boolean notify) {
      myNotify = notify;
    }

    /**
     * Stored as a "skipped_files" element holding one "skipped_file" element per path, with the
     * path in its "file" attribute.
     */
    @XCollection(propertyElementName = "skipped_files", elementName = "skipped_file", valueAttributeName = "file")
    public List<String> getSkippedFiles() {
      return mySkippedFiles;
    }

    public void setSkippedFiles(List<String> skippedFiles) {
      mySkippedFiles = skippedFiles;
    }
  }

  @Override
  public @NotNull State getState() {
    // Returns the live state, so changes made to its list are what gets saved.
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Replaces the whole state, so a State or list obtained before loading no longer reflects the
    // settings.
    myState = state;
  }
}
