// Stand-in for the platform's EnvironmentVariablesComponent: a labeled field of environment variables written NAME=value;NAME=value,
// with whether the parent's environment is passed too and the .env files read.
package com.intellij.execution.configuration;

import com.intellij.openapi.ui.LabeledComponent;

import javax.swing.JTextField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentVariablesComponent extends LabeledComponent<JTextField> {
  private boolean myPassParentEnvs = true;
  private List<String> myEnvFilePaths = new ArrayList<>();

  public EnvironmentVariablesComponent() {
    setComponent(new JTextField());
    setText("Environment variables:");
  }

  /**
   * Parsed back from the text here, so A=x;y gives only A=x, while the platform's component keeps
   * the variables as a map.
   */
  public Map<String, String> getEnvs() {
    Map<String, String> envs = new LinkedHashMap<>();
    for (String pair : getComponent().getText().split(";")) {
      int eq = pair.indexOf('=');
      if (eq > 0) envs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
    }
    return envs;
  }

  public void setEnvs(Map<String, String> envs) {
    StringBuilder text = new StringBuilder();
    envs.forEach((name, value) -> {
      if (!text.isEmpty()) text.append(';');
      text.append(name).append('=').append(value);
    });
    getComponent().setText(text.toString());
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }

  public List<String> getEnvFilePaths() {
    return new ArrayList<>(myEnvFilePaths);
  }

  public void setEnvFilePaths(List<String> envFilePaths) {
    myEnvFilePaths = envFilePaths != null ? new ArrayList<>(envFilePaths) : new ArrayList<>();
  }
}
