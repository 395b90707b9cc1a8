/*
 * Keeps the project's PHP interpreter name and include path list in the workspace file. The
 * platform saves what getState returns, and loadState copies the fields of the state it read into
 * the one final State instance, so that instance is never replaced.
 */
package com.jetbrains.php.config;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.util.messages.Topic;
import com.intellij.util.xmlb.XmlSerializerUtil;
import com.intellij.util.xmlb.annotations.Attribute;
import com.intellij.util.xmlb.annotations.XCollection;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The project's PHP settings kept in its workspace: the interpreter it uses (by name) and its include paths as stored
 * before they moved to the include path manager.
 */
@State(name = "PhpWorkspaceProjectConfiguration", storages = @Storage(StoragePathMacros.WORKSPACE_FILE))
public final class PhpProjectWorkspaceConfiguration implements PersistentStateComponent<PhpProjectWorkspaceConfiguration.State> {
  /**
   * Subscribers to this topic implement PhpProjectWorkspaceConfigurationListener and are told
   * through interpreterChanged.
   */
  public static final Topic<PhpProjectWorkspaceConfigurationListener> TOPIC =
    new Topic<>("PHP project workspace configuration", PhpProjectWorkspaceConfigurationListener.class);

  private final State myState = new State();

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // Copies field by field instead of keeping the given object, so a State already handed out by
    // getState still sees the loaded values.
    XmlSerializerUtil.copyBean(state, myState);
  }

  public static final class State implements PhpInterpreterBasedConfig {
    @Attribute("interpreter_name")
    public String interpreterName;

    /**
     * Saved as an include_path element that holds one path element per entry, with the entry in
     * its value attribute.
     */
    @XCollection(propertyElementName = "include_path", elementName = "path", valueAttributeName = "value")
    public List<String> includePath = new ArrayList<>();

    @Override
    public @Nullable String getInterpreterName() {
      return interpreterName;
    }

    @Override
    public void setInterpreterName(@Nullable String interpreterName) {
      this.interpreterName = interpreterName;
    }

    public @NotNull List<String> getIncludePath() {
      // Returns the live list, so changes made through it go straight into the saved state.
      return includePath;
    }

    public void setIncludePath(@NotNull List<String> includePath) {
      // Copies the argument, so later changes to the caller's list do not reach the saved state.
      this.includePath = new ArrayList<>(includePath);
    }
  }
}
