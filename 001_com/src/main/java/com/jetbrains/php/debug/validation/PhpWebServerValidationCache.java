/*
 * A project service that keeps the web server validation form's last settings in php.xml through
 * the platform's persistent state mechanism. getState returns the live State object, so changes
 * made to it are what gets saved. loadState replaces that object with the saved one rather than
 * copying values into it.
 */
package com.jetbrains.php.debug.validation;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the web server validation form was last set to in the project (the kind of server, the script's folder and its URL),
 * so it opens the same way next time.
 */
@com.intellij.openapi.components.State(name = "PhpWebServerValidation", storages = {@Storage("php.xml")})
public class PhpWebServerValidationCache implements PersistentStateComponent<PhpWebServerValidationCache.State> {
  // Which check the form runs: LOCAL, the default for a new state, or REMOTE through a deployment
  // server.
  public enum PhpWebServerValidationType {LOCAL, REMOTE}

  // Holds defaults until the platform calls loadState with saved values.
  private State myState = new State();

  public static PhpWebServerValidationCache getInstance(@NotNull Project project) {
    return project.getService(PhpWebServerValidationCache.class);
  }

  // Saved and restored by the platform through its getter and setter pairs. Fields that were never
  // set stay null, which is why the string getters are nullable.
  public static class State {
    /**
     * A new or never-saved state starts on the local check.
     */
    private PhpWebServerValidationType myType = PhpWebServerValidationType.LOCAL;
    private String myPathToValidationScript;
    private String myWebPathToValidationScript;
    private String myDeploymentServerName;

    public PhpWebServerValidationType getType() {
      return myType;
    }

    public void setType(PhpWebServerValidationType type) {
      myType = type;
    }

    public @Nullable String getPathToValidationScript() {
      return myPathToValidationScript;
    }

    public void setPathToValidationScript(String pathToValidationScript) {
      myPathToValidationScript = pathToValidationScript;
    }

    public @Nullable String getWebPathToValidationScript() {
      return myWebPathToValidationScript;
    }

    public void setWebPathToValidationScript(String webPathToValidationScript) {
      myWebPathToValidationScript = webPathToValidationScript;
    }

    /** The deployment server the remote check uploads the script to. */
    public @Nullable String getDeploymentServerName() {
      return myDeploymentServerName;
    }

    public void setDeploymentServerName(String deploymentServerName) {
      myDeploymentServerName = deploymentServerName;
    }
  }

  @Override
  public @NotNull State getState() {
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    myState = state;
  }
}
